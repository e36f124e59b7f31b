/*
 * Lets the user pick a country calling code and returns it to the calling activity. init chooses
 * one of two built-in JSON lists by the UI language and parses it into mPhoneAreaCodes. The inner
 * adapter and the click handler both read rows from that array. A tap finishes with RESULT_OK and
 * "nation" and "code" extras, while the Up button finishes with RESULT_CANCELED and no data.
 */
package com.zalravia.Team.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamJsonUtils;

import org.json.JSONArray;

public class TeamPhoneAreaCodesAct extends TeamActBase implements AdapterView.OnItemClickListener{

    /**
     * Parsed list of {"NAME", "VALUE"} objects. It is filled once in init and read by position in
     * both the adapter and onItemClick, so list positions and array indexes line up one to one.
     */
    private JSONArray mPhoneAreaCodes = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Styled);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.team_phoneareacode_list);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(
                R.drawable.toolbar_bg));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // The title is set explicitly after title display is enabled, so the bar shows the picker
        // title and not the activity label.
        getSupportActionBar().setTitle(R.string.select_phoneareacode);

        init();
    }
    
    /**
     * Builds the data before attaching the adapter. getCount reads mPhoneAreaCodes, so the array
     * must be set before setAdapter is called.
     */
    private void init() {

    	String phoneAreaCodes;
    	ListView listView = (ListView)findViewById(R.id.team_phoneareacode_list);

    	// Only the exact language string "en" selects the English names. Any other language gets
    	// the Chinese list. Both lists have the same codes in the same order, so the position of a
    	// given code is the same in either language.
    	if(TeamUiUtils.getLanguage(this).equals("en")){
    		phoneAreaCodes = "[{\"NAME\":\"China\",\"VALUE\":\"86\"},{\"NAME\":\"Hong Kong\",\"VALUE\":\"852\"},{\"NAME\":\"Macao\",\"VALUE\":\"853\"},{\"NAME\":\"Taiwan\",\"VALUE\":\"886\"},{\"NAME\":\"Malaysia\",\"VALUE\":\"60\"},{\"NAME\":\"Indonesia\",\"VALUE\":\"62\"},{\"NAME\":\"Philippines\",\"VALUE\":\"63\"},{\"NAME\":\"Singapore\",\"VALUE\":\"65\"},{\"NAME\":\"Japan\",\"VALUE\":\"81\"},{\"NAME\":\"Korea\",\"VALUE\":\"82\"},{\"NAME\":\"Vietnam\",\"VALUE\":\"84\"},{\"NAME\":\"India\",\"VALUE\":\"91\"},{\"NAME\":\"Pakistan\",\"VALUE\":\"92\"},{\"NAME\":\"America\",\"VALUE\":\"1\"},{\"NAME\":\"Hawaii\",\"VALUE\":\"1808\"},{\"NAME\":\"Alaska\",\"VALUE\":\"1907\"},{\"NAME\":\"Canada\",\"VALUE\":\"1\"},{\"NAME\":\"Russia\",\"VALUE\":\"7\"},{\"NAME\":\"England\",\"VALUE\":\"44\"},{\"NAME\":\"Germany\",\"VALUE\":\"49\"},{\"NAME\":\"Italy\",\"VALUE\":\"39\"},{\"NAME\":\"France\",\"VALUE\":\"33\"},{\"NAME\":\"Greece\",\"VALUE\":\"30\"},{\"NAME\":\"Netherlands\",\"VALUE\":\"31\"},{\"NAME\":\"Belgium\",\"VALUE\":\"32\"},{\"NAME\":\"Spain\",\"VALUE\":\"34\"},{\"NAME\":\"Hungary\",\"VALUE\":\"36\"},{\"NAME\":\"Switzerland\",\"VALUE\":\"41\"},{\"NAME\":\"Austria\",\"VALUE\":\"43\"},{\"NAME\":\"Denmark\",\"VALUE\":\"45\"},{\"NAME\":\"Sweden\",\"VALUE\":\"46\"},{\"NAME\":\"Norway\",\"VALUE\":\"47\"},{\"NAME\":\"Poland\",\"VALUE\":\"48\"},{\"NAME\":\"Peru\",\"VALUE\":\"51\"},{\"NAME\":\"Mexico\",\"VALUE\":\"52\"},{\"NAME\":\"Cuba\",\"VALUE\":\"53\"},{\"NAME\":\"Argentina\",\"VALUE\":\"54\"},{\"NAME\":\"Brazil\",\"VALUE\":\"55\"},{\"NAME\":\"Chile\",\"VALUE\":\"56\"},{\"NAME\":\"Columbia\",\"VALUE\":\"57\"},{\"NAME\":\"Venezuela\",\"VALUE\":\"58\"},{\"NAME\":\"Australian\",\"VALUE\":\"61\"},{\"NAME\":\"New Zealand\",\"VALUE\":\"64\"},{\"NAME\":\"Uruguay\",\"VALUE\":\"598\"},{\"NAME\":\"Portugal\",\"VALUE\":\"351\"},{\"NAME\":\"Bulgaria\",\"VALUE\":\"359\"},{\"NAME\":\"Croatia\",\"VALUE\":\"385\"},{\"NAME\":\"Egypt\",\"VALUE\":\"20\"},{\"NAME\":\"South Africa\",\"VALUE\":\"27\"},{\"NAME\":\"Morocco\",\"VALUE\":\"212\"},{\"NAME\":\"Algeria\",\"VALUE\":\"213\"},{\"NAME\":\"Tunisia\",\"VALUE\":\"216\"},{\"NAME\":\"Guinea\",\"VALUE\":\"224\"},{\"NAME\":\"Cote d'Ivoire\",\"VALUE\":\"225\"},{\"NAME\":\"Mauritius\",\"VALUE\":\"230\"},{\"NAME\":\"Cameroon\",\"VALUE\":\"237\"},{\"NAME\":\"Congo\",\"VALUE\":\"242\"},{\"NAME\":\"Zaire\",\"VALUE\":\"243\"},{\"NAME\":\"Angola\",\"VALUE\":\"244\"},{\"NAME\":\"Seychelles\",\"VALUE\":\"248\"},{\"NAME\":\"Sultan\",\"VALUE\":\"249\"},{\"NAME\":\"Rwanda\",\"VALUE\":\"250\"},{\"NAME\":\"Ethiopia\",\"VALUE\":\"251\"},{\"NAME\":\"Somalia\",\"VALUE\":\"252\"},{\"NAME\":\"Djibouti\",\"VALUE\":\"253\"},{\"NAME\":\"Kenya\",\"VALUE\":\"254\"},{\"NAME\":\"Tanzania\",\"VALUE\":\"255\"},{\"NAME\":\"Uganda\",\"VALUE\":\"256\"},{\"NAME\":\"Burundi\",\"VALUE\":\"257\"},{\"NAME\":\"Mozambique\",\"VALUE\":\"258\"},{\"NAME\":\"Zambia\",\"VALUE\":\"260\"},{\"NAME\":\"Madagascar\",\"VALUE\":\"261\"},{\"NAME\":\"Zimbabwe\",\"VALUE\":\"263\"},{\"NAME\":\"Namibia\",\"VALUE\":\"264\"}]";
    	}else{
    		phoneAreaCodes = "[{\"NAME\":\"中国\",\"VALUE\":\"86\"},{\"NAME\":\"中国香港\",\"VALUE\":\"852\"},{\"NAME\":\"中国澳门\",\"VALUE\":\"853\"},"
    				+ "{\"NAME\":\"中国台湾\",\"VALUE\":\"886\"},{\"NAME\":\"马来西亚\",\"VALUE\":\"60\"},{\"NAME\":\"印度尼西亚\",\"VALUE\":\"62\"},{\"NAME\":\"菲律宾\",\"VALUE\":\"63\"},"
    				+ "{\"NAME\":\"新加坡\",\"VALUE\":\"65\"},{\"NAME\":\"日本\",\"VALUE\":\"81\"},{\"NAME\":\"韩国\",\"VALUE\":\"82\"},{\"NAME\":\"越南\",\"VALUE\":\"84\"},"
    				+ "{\"NAME\":\"印度\",\"VALUE\":\"91\"},{\"NAME\":\"巴基斯坦\",\"VALUE\":\"92\"},{\"NAME\":\"美国\",\"VALUE\":\"1\"},{\"NAME\":\"夏威夷\",\"VALUE\":\"1808\"},"
    				+ "{\"NAME\":\"阿拉斯加\",\"VALUE\":\"1907\"},{\"NAME\":\"加拿大\",\"VALUE\":\"1\"},{\"NAME\":\"俄罗斯\",\"VALUE\":\"7\"},{\"NAME\":\"英国\",\"VALUE\":\"44\"},"
    				+ "{\"NAME\":\"德国\",\"VALUE\":\"49\"},{\"NAME\":\"意大利\",\"VALUE\":\"39\"},{\"NAME\":\"法国\",\"VALUE\":\"33\"},{\"NAME\":\"希腊\",\"VALUE\":\"30\"},"
    				+ "{\"NAME\":\"荷兰\",\"VALUE\":\"31\"},{\"NAME\":\"比利时\",\"VALUE\":\"32\"},{\"NAME\":\"西班牙\",\"VALUE\":\"34\"},{\"NAME\":\"匈牙利\",\"VALUE\":\"36\"},"
    				+ "{\"NAME\":\"瑞士\",\"VALUE\":\"41\"},{\"NAME\":\"奥地利\",\"VALUE\":\"43\"},{\"NAME\":\"丹麦\",\"VALUE\":\"45\"},{\"NAME\":\"瑞典\",\"VALUE\":\"46\"},"
    				+ "{\"NAME\":\"挪威\",\"VALUE\":\"47\"},{\"NAME\":\"波兰\",\"VALUE\":\"48\"},{\"NAME\":\"秘鲁\",\"VALUE\":\"51\"},{\"NAME\":\"墨西哥\",\"VALUE\":\"52\"},"
    				+ "{\"NAME\":\"古巴\",\"VALUE\":\"53\"},{\"NAME\":\"阿根廷\",\"VALUE\":\"54\"},{\"NAME\":\"巴西\",\"VALUE\":\"55\"},{\"NAME\":\"智利\",\"VALUE\":\"56\"},"
    				+ "{\"NAME\":\"哥伦比亚\",\"VALUE\":\"57\"},{\"NAME\":\"委内瑞拉\",\"VALUE\":\"58\"},{\"NAME\":\"澳大利亚\",\"VALUE\":\"61\"},{\"NAME\":\"新西兰\",\"VALUE\":\"64\"},"
    				+ "{\"NAME\":\"乌拉圭\",\"VALUE\":\"598\"},"
    				+ "{\"NAME\":\"葡萄牙\",\"VALUE\":\"351\"},"
    				+ "{\"NAME\":\"保加利亚\",\"VALUE\":\"359\"},{\"NAME\":\"克罗地亚\",\"VALUE\":\"385\"},"
    				+ "{\"NAME\":\"埃及\",\"VALUE\":\"20\"},{\"NAME\":\"南非\",\"VALUE\":\"27\"},{\"NAME\":\"摩洛哥\",\"VALUE\":\"212\"},{\"NAME\":\"阿尔及利亚\",\"VALUE\":\"213\"},"
    				+ "{\"NAME\":\"突尼斯\",\"VALUE\":\"216\"},{\"NAME\":\"几内亚\",\"VALUE\":\"224\"},{\"NAME\":\"科特迪瓦\",\"VALUE\":\"225\"},{\"NAME\":\"毛里求斯\",\"VALUE\":\"230\"},"
    				+ "{\"NAME\":\"喀麦隆\",\"VALUE\":\"237\"},{\"NAME\":\"刚果\",\"VALUE\":\"242\"},{\"NAME\":\"扎伊尔\",\"VALUE\":\"243\"},{\"NAME\":\"安哥拉\",\"VALUE\":\"244\"},"
    				+ "{\"NAME\":\"塞舌尔\",\"VALUE\":\"248\"},{\"NAME\":\"苏丹\",\"VALUE\":\"249\"},{\"NAME\":\"卢旺达\",\"VALUE\":\"250\"},{\"NAME\":\"埃塞俄比亚\",\"VALUE\":\"251\"},"
    				+ "{\"NAME\":\"索马里\",\"VALUE\":\"252\"},{\"NAME\":\"吉布提\",\"VALUE\":\"253\"},{\"NAME\":\"肯尼亚\",\"VALUE\":\"254\"},{\"NAME\":\"坦桑尼亚\",\"VALUE\":\"255\"},"
    				+ "{\"NAME\":\"乌干达\",\"VALUE\":\"256\"},{\"NAME\":\"布隆迪\",\"VALUE\":\"257\"},{\"NAME\":\"莫桑比克\",\"VALUE\":\"258\"},{\"NAME\":\"赞比亚\",\"VALUE\":\"260\"},"
    				+ "{\"NAME\":\"马达加斯加\",\"VALUE\":\"261\"},{\"NAME\":\"津巴布韦\",\"VALUE\":\"263\"},{\"NAME\":\"纳米比亚\",\"VALUE\":\"264\"}]";
    	}

    	// The backslashes in the source are Java escapes for the quotes and are resolved when the
    	// code is compiled. This call only removes backslash characters that are still present in
    	// the text at run time.
    	phoneAreaCodes = phoneAreaCodes.replace("\\", "");
    	mPhoneAreaCodes = TeamJsonUtils.stringToJsonArray(phoneAreaCodes);


    	// The ListView has no header views, so the position passed to onItemClick is the array
    	// index.
    	listView.setAdapter(new PhoneAreaCodesAdapter());
    	listView.setOnItemClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Going Up returns RESULT_CANCELED with no intent, so the caller gets no nation or
                // code.
                TeamPhoneAreaCodesAct.this.setResult(RESULT_CANCELED);
                TeamPhoneAreaCodesAct.this.finish();
                break;
        }
        return true;
    }



    /**
     * Adapter over mPhoneAreaCodes. Each row shows the NAME and VALUE of one entry, and no data is
     * copied into the adapter.
     */
    private class PhoneAreaCodesAdapter extends BaseAdapter {

        public int getCount() {
            // The row count is read from the array on each call.
            return mPhoneAreaCodes.length();
        }

        public Object getItem(int position) {
            // Returns the JSON entry at this index as provided by TeamJsonUtils.
            return TeamJsonUtils.getFromJSON(mPhoneAreaCodes, position);
        }

        public long getItemId(int position) {
            // The position doubles as the id, since the list is fixed and never reordered.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when there is no recycled view to reuse. Recycled rows
            // keep their old text and divider state, so every field below is set again for each
            // position.
            if (convertView == null) {
                LayoutInflater li = (LayoutInflater) TeamPhoneAreaCodesAct.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.team_listitem_phoneareacode, null);
            }

            ((TextView)convertView.findViewById(R.id.team_phoneareacode_nation)).setText(TeamJsonUtils.getFromJSON(mPhoneAreaCodes, position, "NAME").toString());
            ((TextView)convertView.findViewById(R.id.team_phoneareacode_code)).setText(TeamJsonUtils.getFromJSON(mPhoneAreaCodes, position, "VALUE").toString());

            // The divider is hidden above the first row only. It must be made visible again in the
            // other branch, because a recycled view may earlier have been row 0 with its divider
            // hidden.
            if (position == 0) {
                convertView.findViewById(R.id.team_phoneareacode_divide).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.team_phoneareacode_divide).setVisibility(View.VISIBLE);
            }

            return convertView;
        }

    }

    /**
     * Returns both the name and the code because codes are not unique. For example, the America
     * and Canada entries both carry VALUE "1", so only the nation tells them apart. The values are
     * read straight from mPhoneAreaCodes at the clicked position, with no offset.
     */
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        Intent i = new Intent();
        i.putExtra("nation", TeamJsonUtils.getFromJSON(mPhoneAreaCodes, position, "NAME").toString());
        i.putExtra("code", TeamJsonUtils.getFromJSON(mPhoneAreaCodes, position, "VALUE").toString());
        // The result is set before finish() so that it reaches the activity that started this
        // picker.
        setResult(RESULT_OK, i);
        finish();
    }



}
