/*
 * Shows one team's details (name, storage use, plan, id, logo, and separate grids of managers and
 * ordinary members) and lets managers change them. onCreate registers this activity's respond
 * methods by name for the network actions and starts a member fetch. Each respond method hides
 * progress, passes the result to TeamHandleError, and on success usually calls configView, which
 * reloads the team from TeamCache and rebuilds both grids. Grid taps, context menus and activity
 * results carry the flows for inviting, removing, promoting or demoting members, renaming the
 * team, and replacing the logo through camera or gallery, then crop, then upload. mTeam,
 * mCurrentMember and the two adapters are the state these handlers share.
 */
package com.zalravia.Team.Activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.ActivityUtils.TeamHandleError;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.ActivityUtils.TeamUtilsDialog;
import com.zalravia.Team.ActivityUtils.TeamWXManager;
import com.zalravia.Team.Adapter.TeamAdapterUtils;
import com.zalravia.Team.Adapter.TeamMembersAdapter;
import com.zalravia.Team.Data.TeamCache;
import com.zalravia.Team.Data.TeamMember;
import com.zalravia.Team.Data.TeamNoteUtils;
import com.zalravia.Team.Data.TeamTeam;
import com.zalravia.Team.General.TeamErrorCode;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamFileUtils;
import com.zalravia.Team.Utils.TeamJsonUtils;
import com.zalravia.Team.Utils.TeamUtils;
import com.zalravia.Team.View.TeamGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONObject;

public class TeamTeamInfoAct extends TeamActBase implements AdapterView.OnItemClickListener, View.OnClickListener,
        AdapterView.OnItemLongClickListener {
    /**
     * The camera writes the full-size photo to this path, and it is deleted once a camera-sourced
     * crop returns.
     */
    private static final String TEMP_LOGO = TeamNoteUtils.getTmpPath("logo.jpg");
    /**
     * The crop step writes its output here, and the upload reads from this same path.
     */
    private static final String TEMP_ZOOM_LOGO = TeamNoteUtils.getTmpPath("zoom_logo.jpg");
    /**
     * Both adapter fields are replaced on every setAdapterData call, so handlers must read the
     * field each time rather than keep an old reference.
     */
    private TeamMembersAdapter mMemberAdapter;
    private TeamMembersAdapter mManagerAdapter;
    private ProgressDialog mProgress = null;
    private TeamTeam mTeam;
    /**
     * Set just before the avatar context menu opens. That menu and its item handlers read it, so
     * it must be non-null by then.
     */
    private TeamMember mCurrentMember;
    /**
     * Snapshot of teamMembers.size() taken in configView, counting managers and members alike. It
     * drives the team-full check and the remaining invite count.
     */
    private int memberCount;
    /**
     * File Uri for TEMP_LOGO. It is given to the camera as its output and later to the crop step
     * as its input.
     */
    private Uri mCameraUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate, and the window feature is requested before
        // setContentView, because Android only accepts feature requests before content is added.
        setTheme(R.style.Theme_Styled);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.team_teaminfo);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_bg));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Each action is bound to one of the public respond methods below, by name.
        TNAction.regResponder(TeamActionType.NetGetMembers, this, "respondNetGetMembers");
        TNAction.regResponder(TeamActionType.Remove, this, "respondRemove");
        TNAction.regResponder(TeamActionType.DeleteTeam, this, "respondDeleteTeam");
        TNAction.regResponder(TeamActionType.SetTeamInfo, this, "respondSetTeamInfo");
        TNAction.regResponder(TeamActionType.AddAdmin, this, "respondAddAdmin");
        // DelAdmin results go to respondAddAdmin as well, which checks error codes for both adding
        // and deleting.
        TNAction.regResponder(TeamActionType.DelAdmin, this, "respondAddAdmin");
        TNAction.regResponder(TeamActionType.UploadLogo, this, "respondUploadLogo");

        init();

        // Only a fresh start triggers the member fetch. When the activity is restored from saved
        // state, no request is issued here.
        if (savedInstanceState == null) {
            setSupportProgressBarIndeterminateVisibility(true);
            TNAction.runActionAsync(TeamActionType.NetGetMembers, mCurrentTeamId);
        }

        // Creates the temp directory so the camera and crop outputs have somewhere to be written.
        File f = new File(TEMP_LOGO);
        if (!f.exists()) {
            f.getParentFile().mkdirs();
        }
        mCameraUri = Uri.parse("file://" + TEMP_LOGO);
    }

    private void init() {
        // Builds the shared progress dialog. callBack shows it, and the respond methods hide it.
        mProgress = TeamUiUtils.progressDialog(this, R.string.in_progress);

        // 邀请和修改头像
        registerForContextMenu(findViewById(R.id.team_teaminfo_invitemenu));
        // These anchor views exist only so openContextMenu can show the invite, logo and avatar
        // menus from code.
        registerForContextMenu(findViewById(R.id.team_teaminfo_logomenu));
        registerForContextMenu(findViewById(R.id.team_teaminfo_avatarmenu));

        // 按钮事件绑定
        findViewById(R.id.teaminfo_upgrade_vip).setOnClickListener(this);
        findViewById(R.id.teaminfo_changename).setOnClickListener(this);
        findViewById(R.id.teaminfo_logo).setOnClickListener(this);

        // GridView Adapter绑定，事件绑定
        TeamGridView managerGridView = (TeamGridView) findViewById(R.id.teaminfo_managers);
        // These first adapters are temporary. setAdapterData swaps in new ones, but the click
        // listeners set on the grid views stay in place.
        mManagerAdapter = new TeamMembersAdapter(TeamTeamInfoAct.this);
        managerGridView.setAdapter(mManagerAdapter);
        managerGridView.setOnItemClickListener(this);
        managerGridView.setOnItemLongClickListener(this);
        TeamGridView membersGridView = (TeamGridView) findViewById(R.id.teaminfo_members);
        mMemberAdapter = new TeamMembersAdapter(TeamTeamInfoAct.this);
        membersGridView.setAdapter(mMemberAdapter);
        membersGridView.setOnItemClickListener(this);
        membersGridView.setOnItemLongClickListener(this);
    }

    @Override
    protected void configView() {
        // mTeam is refreshed from the cache first, because memberCount, setAdapterData and every
        // field shown below read it.
        TeamCache.update(this);
        mTeam = TeamCache.getInstance().getTeam(mCurrentTeamId);
        memberCount = mTeam.teamMembers.size();
        setAdapterData();
        // 群组名字
        ((TextView) findViewById(R.id.teaminfo_name)).setText(mTeam.teamName);

        // 空间大小
        int maxSpace = (int) (mTeam.maxSpace / (1024 * 1024));
        int usedSpace = (int) (mTeam.usedSpace / (1024 * 1024));
        ((TextView) findViewById(R.id.teaminfo_maxspace)).setText(getString(R.string.teaminfo_maxspace, maxSpace));
        ProgressBar pb = (ProgressBar) findViewById(R.id.teaminfo_usedspace);
        pb.setMax(maxSpace);
        pb.setProgress(usedSpace);

        // id号
        TextView tv = (TextView) findViewById(R.id.teaminfo_teamid);
        // Concatenating with an empty string turns the id into its decimal text.
        tv.setText("" + mTeam.teamId);

        // 升级信息
        String comboType = "";
        // Expiry defaults to the "always" text. Only "vip300" and "vip1200" get a dated expiry.
        // Any other non-empty plan string leaves comboType as an empty string.
        String comboExpires = getString(R.string.combo_expires_always);
        if (mTeam.combo == null || mTeam.combo.length() == 0) {
            comboType = getString(R.string.combo_Default);
        } else {
            if (mTeam.combo.equals("vip300")) {
                comboType = getString(R.string.combo_A);
                // comboExpires holds seconds. Multiplying by 1000L turns it into milliseconds as a
                // long, so large values don't overflow int.
                comboExpires = TeamUtils.formatTimeToDay(mTeam.comboExpires * 1000L);
            } else if (mTeam.combo.equals("vip1200")) {
                comboType = getString(R.string.combo_B);
                comboExpires = TeamUtils.formatTimeToDay(mTeam.comboExpires * 1000L);
            }
        }
        ((TextView) findViewById(R.id.teaminfo_comboinfo)).setText(getString(R.string.teaminfo_combomsg, comboType,
                comboExpires, mTeam.maxMember, maxSpace));

        // 提示升级VIP
        if (mTeam.combo != null && mTeam.combo.length() > 0) {
            // The upgrade prompt is hidden for any non-empty plan, including unrecognized ones.
            findViewById(R.id.teaminfo_upgrade_vip).setVisibility(View.GONE);
        } else {
            findViewById(R.id.teaminfo_upgrade_vip).setVisibility(View.VISIBLE);
        }

        // logo
        TeamAdapterUtils.loadAvatar((ImageView) findViewById(R.id.teaminfo_logo), mTeam.logoUrl, 160, 160, 0x35,
                "team_logo");
    }

    /**
     * Splits members into the two grids by isManager, then appends placeholder entries: memberId
     * -1001 is an add button and -1002 is a delete button. onItemClick tests the click id against
     * these same values.
     */
    private void setAdapterData() {
        // 设置显示数据
        Vector<TeamMember> members = new Vector<TeamMember>();
        Vector<TeamMember> managers = new Vector<TeamMember>();
        for (TeamMember mem : mTeam.teamMembers) {
            if (mem.isManager()) {
                managers.add(mem);
            } else {
                members.add(mem);
            }
        }
        // 添加增加按钮
        TeamMember addMember = new TeamMember();
        addMember.memberId = -1001;
        members.add(addMember);
        TeamMember me = mTeam.getMe();
        // Only managers get the delete button on members and both buttons on managers. Example:
        // with me as the only manager and three members, managers shows [me, add, delete] and
        // members shows [3 members, add, delete].
        if (me != null && me.isManager()) { // me是群主、群管理员，添加增加和删除按钮
            TeamMember deleteMember = new TeamMember();
            deleteMember.memberId = -1002;
            members.add(deleteMember);
            TeamMember addManager = new TeamMember();
            addManager.memberId = -1001;
            managers.add(addManager);
            TeamMember delManager = new TeamMember();
            delManager.memberId = -1002;
            managers.add(delManager);
        }

        // New adapters start outside delete mode, so every rebuild also ends any delete mode that
        // was on.
        mManagerAdapter = new TeamMembersAdapter(TeamTeamInfoAct.this);
        mManagerAdapter.update(managers);
        ((TeamGridView) findViewById(R.id.teaminfo_managers)).setAdapter(mManagerAdapter);
        mMemberAdapter = new TeamMembersAdapter(TeamTeamInfoAct.this);
        mMemberAdapter.update(members);
        ((TeamGridView) findViewById(R.id.teaminfo_members)).setAdapter(mMemberAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu can be built before configView has run, so the team is loaded from the cache
        // here if needed.
        if (mTeam == null) {
            TeamCache.update(this);
            mTeam = TeamCache.getInstance().getTeam(mCurrentTeamId);
        }
        TeamMember me = mTeam.getMe();
        boolean handled = false;
        // Only the creator gets the More submenu containing Delete team. Everyone else gets the
        // base class menu.
        if (me != null && me.isCreator()) {
            SubMenu subMenu = menu.addSubMenu(0, R.id.team_menu_noteview_more, 0, getString(R.string.menu_noteview_more));
            subMenu.setIcon(R.drawable.team_more);

            MenuItem item = subMenu.add(0, R.id.team_menu_teaminfo_deleteteam, 0, R.string.delete_team);
            item.setIcon(R.drawable.ic_menu_delete);

            subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            handled = true;
        } else {
            handled = super.onCreateOptionsMenu(menu);
        }
        return handled;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        case R.id.team_menu_teaminfo_deleteteam:
            // Deletion goes through a confirmation dialog. Its runner calls callBack, which shows
            // progress until respondDeleteTeam hides it.
            TeamUtilsDialog.alertDeleteTeam(TeamTeamInfoAct.this, new TNAction.TNRunner(TeamTeamInfoAct.this, "callBack"), mTeam.teamId);
            break;
        }
        // Returns true for every item, including ids this method does not handle.
        return true;
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Handles items from all three context menus. Invite-again, call and SMS use
        // mCurrentMember, which onItemClick set before opening the avatar menu.
        Bundle b = null;
        switch (item.getItemId()) {
        case R.id.team_menu_avatar_invateagain:
            TeamUtilsDialog.alertSelectInvateTarget(TeamTeamInfoAct.this, new TNAction.TNRunner(TeamTeamInfoAct.this, "callBack"),
                    TeamCache.user().realName, mCurrentMember, mTeam.teamName);
            break;
        case R.id.team_menu_avatar_tel:
            TeamUiUtils.callToMobile(this, mCurrentMember.mobile);
            break;
        case R.id.team_menu_avatar_sms:
            TeamUiUtils.sendSMSToMobile(this, mCurrentMember.mobile, "");
            break;
        case R.id.team_menu_avatar_wx:
            new TeamWXManager(this).openWxApp();
            break;
        case R.id.team_menu_changeavatar_camera:
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);
            // Menu item ids double as request codes, so onActivityResult can tell a camera result
            // from a gallery result.
            startActivityForResult(intent, R.id.team_menu_changeavatar_camera);
            break;
        case R.id.team_menu_changeavatar_photo:
            Intent intent2 = new Intent(Intent.ACTION_GET_CONTENT);
            intent2.setType("image/*");
            startActivityForResult(intent2, R.id.team_menu_changeavatar_photo);
            break;
        case R.id.team_menu_invite_contacts:
            b = new Bundle();
            b.putLong("teamId", mTeam.teamId);
            // Remaining invite slots equal maxMember minus the current member count. For example,
            // 50 - 12 = 38.
            b.putInt("inviteCount", mTeam.maxMember - memberCount);
            b.putString("teamName", mTeam.teamName);
            runActivity("TeamContactsActivity", b);
            break;
        case R.id.team_menu_invite_phonenumber:
            b = new Bundle();
            b.putLong("teamId", mTeam.teamId);
            b.putString("teamName", mTeam.teamName);
            runActivity("TeamInviteAct", b);

            break;
        default:
            break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * One handler builds all three context menus, choosing by the anchor view.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        switch (v.getId()) {
        case R.id.team_teaminfo_invitemenu:
            getMenuInflater().inflate(R.menu.team_menu_invite, menu);
            break;
        case R.id.team_teaminfo_logomenu:
            getMenuInflater().inflate(R.menu.team_menu_changeavatar, menu);
            break;
        case R.id.team_teaminfo_avatarmenu:
            getMenuInflater().inflate(R.menu.team_menu_avatarmenu, menu);
            // The Invite again item is added only for members whose status is "invite".
            // mCurrentMember and its status must be non-null at this point.
            if (mCurrentMember.status.equals("invite")) {
                menu.add(0, R.id.team_menu_avatar_invateagain, 0, R.string.team_menu_avatar_invateagain);
            }
            break;
        default:
            break;
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // 上面两个按钮不允许进入编辑状态
        if (id > 0) {
            TeamMember me = mTeam.getMe();
            if (me != null && me.isManager()) { // me是群主、群管理员
                if (parent.getId() == R.id.teaminfo_managers && !mManagerAdapter.isDelete()) {
                    mManagerAdapter.setDelete(true);
                    mManagerAdapter.notifyDataSetChanged();
                } else if (parent.getId() == R.id.teaminfo_members && !mMemberAdapter.isDelete()) {
                    mMemberAdapter.setDelete(true);
                    mMemberAdapter.notifyDataSetChanged();
                }
            }
        }

        // Always consumes the long press.
        return true;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.teaminfo_managers) { // manager操作
            // Add-manager flow: leaves delete mode, then builds "bases" from the userIds of real
            // members (both memberId and userId > 0) who are not already in the manager grid.
            if (id == -1001) { // 增加管理员按钮
                if (mManagerAdapter.isDelete()) {
                    mManagerAdapter.setDelete(false);
                    mManagerAdapter.notifyDataSetChanged();
                }
                Bundle b = new Bundle();
                ArrayList<Long> managers = new ArrayList<Long>();
                // 排除条件
                boolean isSelected = false;
                ArrayList<Long> bases = new ArrayList<Long>();
                Vector<TeamMember> selectedManager = mManagerAdapter.getMembers();
                // Example: members with users 5, 7 and 9, where 7 is already a manager, give bases
                // [5, 9]. Placeholders in the manager list are skipped because their memberId is
                // <= 0.
                for (TeamMember m : mTeam.teamMembers) {
                    if (m.memberId <= 0 || m.userId <= 0)
                        continue;
                    isSelected = false;
                    for (TeamMember manager : selectedManager) {
                        if (manager.memberId <= 0)
                            continue;
                        if (m.userId == manager.userId) {
                            isSelected = true;
                            break;
                        }
                    }
                    if (!isSelected)
                        bases.add(m.userId);
                }
                // "selects" is always sent as an empty list.
                b.putSerializable("selects", managers);
                b.putSerializable("bases", bases);
                b.putString("type", "SelectTeamManager"); // 选择群管理员的标识
                runActivityForResult("TeamSelectMemberAct", b, R.id.team_select_managers);
            } else if (id == -1002) { // 删除管理员按钮
                // The delete button toggles delete mode for the manager grid.
                if (mManagerAdapter.isDelete())
                    mManagerAdapter.setDelete(false);
                else
                    mManagerAdapter.setDelete(true);
                mManagerAdapter.notifyDataSetChanged();
            } else { // 群管理员
                TeamMember member = (TeamMember) mManagerAdapter.getItem(position);
                if (mManagerAdapter.isDelete()) {
                    // In delete mode, the owner, placeholders and the current user cannot be
                    // demoted. Confirming runs DelAdmin with the team id and the target's userId.
                    if (!member.status.equals("owner") && member.memberId > 0
                            && member.userId != TeamSettings.getInstance().userId)
                        TeamUtilsDialog.alertRunAction(
                                this,
                                new TNAction.TNRunner(TeamTeamInfoAct.this, "callBack"),
                                TeamActionType.DelAdmin,
                                R.string.alert_DelAdmin_title,
                                getString(R.string.alert_DelAdmin_msg, member.userName), mTeam.teamId,
                                member.userId);
                } else {
                    // Outside delete mode, a tap remembers the member and opens the avatar menu
                    // for them.
                    mCurrentMember = member;
                    openContextMenu(findViewById(R.id.team_teaminfo_avatarmenu)); // 打开菜单列表
                }
            }
        } else if (parent.getId() == R.id.teaminfo_members) { // member操作
            if (id == -1001) { // 增加member按钮
                // Trial users are blocked from both the add and delete buttons, with the same
                // alert.
                if (TeamSettings.getInstance().isTrial()) {
                    TeamUiUtils.alert(TeamTeamInfoAct.this, R.string.alert_trial_cantaddmember);
                } else {
                    if (mMemberAdapter.isDelete()) {
                        mMemberAdapter.setDelete(false);
                        mMemberAdapter.notifyDataSetChanged();
                    }
                    // The team counts as full once the member count reaches maxMember.
                    if (memberCount >= mTeam.maxMember) {
                        // memberCount includes managers, so a team with 10 managers, 40 members
                        // and maxMember 50 is full.
                        TeamUiUtils.showToast(this, R.string.errorMsg_Invite_TeamMemberIsFull);
                    } else {
                        openContextMenu(findViewById(R.id.team_teaminfo_invitemenu)); // 打开菜单列表
                    }
                }
            } else if (id == -1002) { // 删除member按钮
                if (TeamSettings.getInstance().isTrial()) {
                    TeamUiUtils.alert(TeamTeamInfoAct.this, R.string.alert_trial_cantaddmember);
                } else {
                    if (mMemberAdapter.isDelete())
                        mMemberAdapter.setDelete(false);
                    else
                        mMemberAdapter.setDelete(true);
                    mMemberAdapter.notifyDataSetChanged();
                }
            } else {
                TeamMember member = (TeamMember) mMemberAdapter.getItem(position);
                if (mMemberAdapter.isDelete()) {
                    // Members can be removed in delete mode unless they are placeholders or the
                    // current user. Remove receives team id, mobile and name, and respondRemove
                    // reads the name back as input index 2.
                    if (member.memberId > 0 && member.userId != TeamSettings.getInstance().userId)
                        TeamUtilsDialog.alertRunAction(
                                TeamTeamInfoAct.this,
                                new TNAction.TNRunner(TeamTeamInfoAct.this, "callBack"),
                                TeamActionType.Remove,
                                R.string.alert_RemoveMember_title,
                                getString(R.string.alert_RemoveMember_msg, member.userName), member.teamId,
                                member.mobile, member.userName);
                } else {
                    mCurrentMember = member;
                    openContextMenu(findViewById(R.id.team_teaminfo_avatarmenu)); // 打开菜单列表
                }
            }
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Only the first Back press (repeat count 0) is intercepted. It leaves delete mode,
        // checking the members grid before the managers grid. Otherwise Back gets the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (mMemberAdapter.isDelete()) {
                mMemberAdapter.setDelete(false);
                mMemberAdapter.notifyDataSetChanged();
                return handled = true;
            } else if (mManagerAdapter.isDelete()) {
                mManagerAdapter.setDelete(false);
                mManagerAdapter.notifyDataSetChanged();
                return handled = true;
            }
        }

        handled = super.onKeyDown(keyCode, event);

        return handled;
    }

    @Override
    protected void onDestroy() {
        // Dismissing the dialog here keeps its window from outliving the activity.
        mProgress.dismiss();
        super.onDestroy();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any cancelled manager pick, capture, gallery pick or crop stops here, with no upload and
        // no admin change.
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == R.id.team_select_managers) {
            ArrayList<Long> result = (ArrayList<Long>) data.getSerializableExtra("members");
            if (result == null || result.size() == 0)
                return;
            // Builds names such as "【Ann】 【Bo】 " for the confirmation message. Ids with no
            // matching member add no name but still go to AddAdmin in result.
            String usersName = "";
            for (long userId : result) {
                for (TeamMember tm : mTeam.teamMembers) {
                    if (tm.userId == userId) {
                        usersName += "【" + tm.userName + "】" + " ";
                        break;
                    }
                }
            }
            TeamUtilsDialog.alertRunAction(this, new TNAction.TNRunner(TeamTeamInfoAct.this, "callBack"), TeamActionType.AddAdmin,
                    R.string.alert_AddAdmin_title, getString(R.string.alert_AddAdmin_msg, usersName), mTeam.teamId,
                    result);
        } else if (requestCode == R.id.team_menu_changeavatar_camera) {
            // Camera photos are cropped from the fixed temp file, and gallery picks from the
            // returned Uri. Each source gets its own crop request code so the later branch knows
            // which one it was.
            startPhotoZoom(mCameraUri, R.id.team_avatar_photozoom_camera);
        } else if (requestCode == R.id.team_menu_changeavatar_photo) {
            startPhotoZoom(data.getData(), R.id.team_avatar_photozoom_photo);
        } else if (requestCode == R.id.team_avatar_photozoom_photo || requestCode == R.id.team_avatar_photozoom_camera) {
            File f = new File(TEMP_ZOOM_LOGO);
            if (f.exists()) {
                // Uploads only if the crop file decodes as a bitmap. The progress dialog then
                // shows until respondUploadLogo hides it.
                if (BitmapFactory.decodeFile(TEMP_ZOOM_LOGO) != null) {
                    mProgress.setMessage(getString(R.string.uploadavatar_in));
                    mProgress.show();
                    TNAction.runActionAsync(TeamActionType.UploadLogo, TEMP_ZOOM_LOGO, mTeam.teamId);
                }
            }
            // The full camera photo is no longer needed after cropping. A gallery source has no
            // temp original to delete.
            if (requestCode == R.id.team_avatar_photozoom_camera) { // 如果是采用拍照形式得到的logo，将原始图片删除，用以释放空间
                TeamFileUtils.deleteFile(TEMP_LOGO);
            }
        }
    }

    /**
     * Asks a crop activity for a 1:1 crop scaled to 320x320. With return-data off, the result is
     * written to TEMP_ZOOM_LOGO rather than returned in the Intent.
     */
    public void startPhotoZoom(Uri uri, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file://" + TEMP_ZOOM_LOGO));
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Logo taps open the camera/gallery menu. The upgrade button only shows an alert.
        case R.id.teaminfo_logo: // 修改logo
            openContextMenu(findViewById(R.id.team_teaminfo_logomenu)); // 打开菜单列表
            break;
        case R.id.teaminfo_changename: // 修改群组名字
            changeTeamName();
            break;
        case R.id.teaminfo_upgrade_vip: // 提示升级VIP
            TeamUiUtils.alert(TeamTeamInfoAct.this, R.string.alert_upgradevip);
            break;
        default:
            break;
        }
    }

    private void changeTeamName() {
        TeamMember me = mTeam.getMe();
        // Only the owner or an admin may rename the team. Anyone else gets a toast and no dialog.
        if (me == null || !me.isManager()) { // me不是群主、群管理员，不允许操作
            TeamUiUtils.showToast(this, R.string.alert_ChangeTeamName_NotOwner);
            return;
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.team_dialog_edittext, null);
        final EditText editText = (EditText) view.findViewById(R.id.teamdialog_edittext);
        DialogInterface.OnClickListener posBtnClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String name = editText.getText().toString();
                // The name is checked untrimmed and must be 2 to 20 characters inclusive. "A" is
                // rejected and "AB" is accepted.
                if (name.length() < 2 || name.length() > 20) { // 错误名字
                    TeamUiUtils.showToast(TeamTeamInfoAct.this, R.string.createteam_namewrong);
                    // On an invalid name, the dialog is made non-cancelable through
                    // TeamUtilsDialog before returning. A valid name makes it cancelable again
                    // below.
                    TeamUtilsDialog.setDialogCancelable(dialog, false);
                    return;
                }
                // The rename runs asynchronously. respondSetTeamInfo hides the progress dialog
                // shown next and reloads the view.
                TNAction.runActionAsync(TeamActionType.SetTeamInfo, mTeam.teamId, name);
                mProgress.show();
                TeamUtilsDialog.setDialogCancelable(dialog, true);
            }
        };
        // 启动修改群组名字dialog
        JSONObject json = TeamJsonUtils.makeJSON("CONTEXT", this, "TITLE", R.string.changeteamname_title, "VIEW", view,
                "MESSAGE", R.string.changeteamname_info, "POS_BTN_CLICK", posBtnClickListener, "POS_BTN",
                R.string.alert_OK, "NEG_BTN", R.string.alert_Cancel);
        TeamUiUtils.alertDialog(json).show();
    }

    public void callBack() {
        // Runner target for the confirmation dialogs. Showing progress here pairs with the hide in
        // each respond method.
        mProgress.show();
    }

    public void respondNetGetMembers(TNAction aAction) {
        // The title-bar spinner is cleared before the front check, so it stops even when the
        // result is ignored.
        setSupportProgressBarIndeterminateVisibility(false);
        if (!isInFront)
            return;
        // 错误处理
        if (!TeamHandleError.handleError(aAction, this)) { // 无错误处理或处理成功
            configView();
            return;
        }

        // When the error is not handled, the team list is refreshed, and this screen is replaced
        // by the home screen.
        TNAction.runActionAsync(TeamActionType.NetGetTeams);
        runActivity("TeamHomeAct", null);
        this.finish();
    }

    public void respondRemove(TNAction aAction) {
        mProgress.hide();
        // 错误处理
        if (!TeamHandleError.handleError(aAction, this)) { // 无错误处理或处理成功
            // inputs.get(2) is the userName passed third to Remove, after teamId and mobile.
            TeamUiUtils.showToast(this, getString(R.string.teaminfo_removemember_ok, aAction.inputs.get(2)));
            // setAdapterData中初始化了两个GridView，所以menber删除按钮也自动退出编辑模式
            configView();
            return;
        }
    }

    // Task_DeleteTeam的回调函数
    public void respondDeleteTeam(TNAction aAction) {
        // Deleting the team leaves this screen for the home screen. On error, only TeamHandleError
        // acts.
        mProgress.hide();
        // 错误处理
        if (!TeamHandleError.handleError(aAction, this)) { // 无错误处理或处理成功
            TeamUiUtils.showToast(this, R.string.teaminfo_deleteteam_ok);
            runActivity("TeamHomeAct", null);
            this.finish();
            return;
        }
    }

    public void respondSetTeamInfo(TNAction aAction) {
        mProgress.hide();
        // 错误处理
        if (!TeamHandleError.handleError(aAction, this)) { // 无错误处理或处理成功
            // After a rename, configView reloads the team from the cache to show the new name.
            configView();
        }
    }

    /**
     * Serves both AddAdmin and DelAdmin results.
     */
    public void respondAddAdmin(TNAction aAction) {
        mProgress.hide();
        // 错误处理
        if (!TeamHandleError.handleError(aAction, this)) { // 无错误处理或处理成功
            configView();
            return;
        } else {
            // Error codes meaning the caller or target is no longer an admin or member trigger a
            // fresh member fetch. respondNetGetMembers then rebuilds the view.
            TeamErrorCode errorCode = (TeamErrorCode) aAction.outputs.get(0);
            if (errorCode == TeamErrorCode.UserNotAdmin_OfAdd || errorCode == TeamErrorCode.UserNotAdmin_OfDel
                    || errorCode == TeamErrorCode.TargetNotInTeam || errorCode == TeamErrorCode.TargetNotAdnmin) {
                setSupportProgressBarIndeterminateVisibility(true);
                TNAction.runActionAsync(TeamActionType.NetGetMembers, mTeam.teamId);
            }
        }
    }

    public void respondUploadLogo(TNAction aAction) {
        mProgress.hide();
        // 错误处理
        if (!TeamHandleError.handleError(aAction, this)) { // 无错误处理或处理成功
            // The cached avatar for the old logo URL is removed before mTeam is replaced, because
            // the removal reads the old mTeam.logoUrl.
            TeamCache.getInstance().removeAvatar(mTeam.logoUrl);
            TeamCache.update(this);
            mTeam = TeamCache.getInstance().getTeam(mCurrentTeamId);
            TeamAdapterUtils.loadAvatar((ImageView) findViewById(R.id.teaminfo_logo), mTeam.logoUrl, 160, 160, 0x35,
                    "team_logo");
        }
    }
}
