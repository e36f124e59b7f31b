package com.zalravia.Team.Action;

import android.os.Handler;
import android.os.Looper;

import com.zalravia.Team.General.Log;
import com.zalravia.Team.General.TeamErrorCode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An action of a type, run by the one runner registered for that type. Top-level actions are
 * reported to every responder registered for their type, on the UI thread; child actions are
 * reported to nobody.
 */
public class TNAction {
	private static final String TAG = "TNAction";

	public enum TNActionResult {
		Running, Finished, Failed, Cancelled
	}

	/**
	 * Calls a public method by name: a static one when the target is a Class, else one of the
	 * target object.
	 */
	public static class TNRunner {
		private Object target;
		private Method method;

		public TNRunner(Object target, String methodName, Class<?>... argTypes) {
			this.target = target;
			Class<?> cls = (target instanceof Class) ? (Class<?>) target : target.getClass();
			try {
				method = cls.getMethod(methodName, argTypes);
			} catch (NoSuchMethodException e) {
				Log.e(TAG, "no method " + cls.getName() + "." + methodName);
				throw new IllegalArgumentException(e);
			}
		}

		public Object run(Object... args) {
			try {
				return method.invoke(target instanceof Class ? null : target, args);
			} catch (InvocationTargetException e) {
				Throwable t = e.getCause();
				throw (t instanceof RuntimeException) ? (RuntimeException) t : new RuntimeException(t);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static final Hashtable<Object, TNRunner> runners = new Hashtable<Object, TNRunner>();
	private static final Hashtable<Object, Vector<TNRunner>> responders = new Hashtable<Object, Vector<TNRunner>>();
	static final Vector<TNAction> running = new Vector<TNAction>();
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	public Object type;
	public Vector<Object> inputs;
	public Vector<Object> outputs = new Vector<Object>();
	public TNActionResult result = TNActionResult.Running;
	public TNAction parentAction;
	public TNAction childAction;

	private TNAction(Object type, Object... inputs) {
		this.type = type;
		this.inputs = new Vector<Object>();
		Collections.addAll(this.inputs, inputs);
		running.add(this);
	}

	public static void regRunner(Object type, Object target, String methodName) {
		runners.put(type, new TNRunner(target, methodName, TNAction.class));
	}

	public static void regResponder(Object type, Object target, String methodName) {
		TNRunner r = new TNRunner(target, methodName, TNAction.class);
		synchronized (responders) {
			Vector<TNRunner> list = responders.get(type);
			if (list == null) {
				list = new Vector<TNRunner>();
				responders.put(type, list);
			}
			list.add(r);
		}
	}

	public static void unregister(Object target) {
		synchronized (responders) {
			for (Vector<TNRunner> list : responders.values()) {
				for (TNRunner r : new Vector<TNRunner>(list)) {
					if (r.target == target)
						list.remove(r);
				}
			}
		}
	}

	/** Runs on the calling thread; responders are called before it returns. */
	public static TNAction runAction(Object type, Object... inputs) {
		TNAction action = new TNAction(type, inputs);
		action.execute();
		action.respond();
		return action;
	}

	/** Returns at once; the runner runs on a worker thread, the responders on the UI thread. */
	public static TNAction runActionAsync(Object type, Object... inputs) {
		final TNAction action = new TNAction(type, inputs);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				action.execute();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						action.respond();
					}
				});
			}
		});
		return action;
	}

	/**
	 * Runs synchronously. A child that fails fails this action with the child's outputs, and this
	 * action's runner goes no further.
	 */
	public TNAction runChildAction(Object type, Object... inputs) {
		TNAction child = new TNAction(type, inputs);
		child.parentAction = this;
		childAction = child;
		child.execute();
		if (child.result == TNActionResult.Failed)
			throw new ChildFailed();
		return child;
	}

	/** Ends the runner of an action whose child failed. */
	private static class ChildFailed extends RuntimeException {
	}

	public synchronized void finished(Object... outputs) {
		if (result != TNActionResult.Running)
			return;
		result = TNActionResult.Finished;
		this.outputs = new Vector<Object>();
		Collections.addAll(this.outputs, outputs);
	}

	public synchronized void failed(Object... outputs) {
		if (result != TNActionResult.Running)
			return;
		result = TNActionResult.Failed;
		this.outputs = new Vector<Object>();
		Collections.addAll(this.outputs, outputs);
		if (this.outputs.isEmpty())
			this.outputs.add(TeamErrorCode.Unkown);
		else if (this.outputs.get(0) == null)
			this.outputs.set(0, TeamErrorCode.Unkown);
	}

	private void execute() {
		try {
			TNRunner runner = runners.get(type);
			if (runner == null) {
				Log.e(TAG, "no runner for " + type);
				failed(TeamErrorCode.Unkown);
			} else {
				runner.run(this);
			}
		} catch (ChildFailed e) {
			failed(childAction.outputs.toArray());
		} catch (Throwable t) {
			Log.e(TAG, type + " failed: " + t);
			t.printStackTrace();
			failed(TeamErrorCode.Unkown);
		} finally {
			if (parentAction != null)
				running.remove(this);
		}
	}

	private void respond() {
		Vector<TNRunner> list;
		synchronized (responders) {
			list = responders.get(type);
			list = (list == null) ? new Vector<TNRunner>() : new Vector<TNRunner>(list);
		}
		try {
			for (TNRunner r : list)
				r.run(this);
		} finally {
			running.remove(this);
		}
	}
}
