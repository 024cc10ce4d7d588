/*
 * Shows the item templates for one password category and opens the detail editor for the row
 * tapped. The Intent's "parentId" extra (default 2) picks a string array of "[title]@[alias]"
 * entries. The system language then picks a parallel list of icon names from one of two static
 * maps, and the two are zipped by index into PasswordItem rows for IconItemAdapter. A tap sends
 * that row to PasswordDetalisActivity, and an OK result from it is handed back to whoever started
 * this picker before it closes.
 */
package ws.cysano.im.ui.passwordmanager;

import app.passwordlist.IconItemAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.resources.ArrayIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import app.util.PhoneUtils;
import util.Tracer;

import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;
import ws.cysano.im.ui.view.BaseActivity;

public class PasswordSelectActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * Assigned in initViews; setupAdapter and bindItemClick both dereference it, so they must run
     * after initViews.
     */
    public ListView listView;
    public IconItemAdapter adapter;
    /**
     * Keyed by category id 2 to 7, the same values as the "parentId" cases in loadPasswordItems,
     * and used only when the system language is "zh". Static, so every instance shares the maps,
     * which are filled once by the static block.
     */
    public static HashMap zhIconNames = new HashMap();// 根据语言显示方式,图标名称
    /**
     * Used for every language other than "zh". Its lists match the "zh" lists in length except key
     * 4, which holds 18 names here against 19 there.
     */
    public static HashMap defaultIconNames = new HashMap(); // 默认的图标名称
    
    /**
     * Creates the adapter, attaches it to listView and fills it at once, so the list has rows
     * before the first frame.
     */
    private void setupAdapter()
    {
        adapter = new IconItemAdapter(this);
        listView.setAdapter(adapter);
        
        loadPasswordItems();
    }
    
    private void bindItemClick()
    {
        // onItemClick reads rows through adapter, so this listener is registered only after
        // setupAdapter has set it.
        listView.setOnItemClickListener(this);
    }
    
    /**
     * Within each key, name i belongs to entry i of that category's string array.
     * loadPasswordItems reads iconNames[i] for every entry, so a category's array may hold no more
     * entries than its list here. The first name in each list pairs with row 0, the row
     * onItemClick treats specially.
     */
    static
    {
        zhIconNames.put(2, new String[] {
                "password_icon_zhengjiancustom", "password_icon_id", "password_icon_driver_license", "password_icon_passport", "password_icon_social",
                "password_icon_greencard", "password_icon_insurance", "password_icon_membership" });
        zhIconNames.put(3, new String[] {
                "password_icon_qianbaocustom", "password_icon_credit", "password_icon_debit", "password_icon_bankaccount", "password_icon_securities",
                "password_icon_paypal", "password_icon_alipay", "password_icon_reward" });
        zhIconNames.put(4, new String[] {
                "password_icon_zidingyi", "password_icon_baidu", "password_icon_souhu", "password_icon_wangyi", "password_icon_sina", "password_icon_tianya",
                "password_icon_renren",
                "password_iocn_youku", "password_iocn_aiqiyi",
                "password_icon_taobao", "password_icon_jingdong", "password_icon_yixun", "password_icon_suning", "password_icon_meituan",
                "password_icon_12306", "passwrod_icon_xiecheng", "password_icon_yilong", "password_icon_qunaer", "password_icon_dazhong"
                });
        zhIconNames.put(5, new String[] {
                "password_icon_zhanghaocustom", "password_icon_qq", "password_icon_weixing", "password_icon_skype", "password_icon_itunes",
                "password_icon_dropbox", "password_icon_computer", "password_icon_server", "password_icon_internet", "password_icon_wireless",
                "password_icon_game" });
        zhIconNames.put(6, new String[] {
                "password_icon_ypuxiang_custom", "password_icon_qqmail", "password_icon_163mail", "password_icon_126", "password_icon_ypuxiang_corporate" });
        zhIconNames.put(7, new String[] { "password_icon_qitacustom", "password_icon_safety", "password_icon_calling", "password_icon_software" });
        
        defaultIconNames.put(2, new String[] {
                "password_icon_zhengjiancustom", "password_icon_id", "password_icon_driver_license", "password_icon_passport", "password_icon_social",
                "password_icon_greencard", "password_icon_insurance", "password_icon_membership" });
        defaultIconNames.put(3, new String[] {
                "password_icon_qianbaocustom", "password_icon_credit", "password_icon_debit", "password_icon_bankaccount", "password_icon_securities",
                "password_icon_paypal", "password_icon_alipay", "password_icon_reward" });
        defaultIconNames.put(4, new String[] {
                "password_icon_zidingyi", "password_icon_facebook", "password_icon_twitter", "password_icon_google", "password_icon_yahoo",
                "password_icon_linkedin", "password_icon_pinterest", "password_icon_netflix", "password_icon_youtube", "password_icon_instagram",
                "password_icon_flickr", "password_icon_amazon", "password_icon_ebay", "password_icon_groupon", "password_icon_craigslist",
                "password_icon_priceline", "password_icon_expedia", "password_icon_yelp" });
        defaultIconNames.put(5, new String[] {
                "password_icon_zhanghaocustom", "password_icon_whatsapp", "password_icon_line", "password_icon_skype", "password_icon_itunes",
                "password_icon_dropbox", "password_icon_computer", "password_icon_server", "password_icon_internet", "password_icon_wireless",
                "password_icon_game" });
        defaultIconNames.put(6, new String[] {
                "password_icon_ypuxiang_custom", "password_icon_gmail", "password_icon_hotmail", "password_icon_hyahoomail", "password_icon_ypuxiang_corporate" });
        defaultIconNames.put(7, new String[] { "password_icon_qitacustom", "password_icon_safety", "password_icon_calling", "password_icon_software" });
    }
    
    private void initViews()
    {
        // The list must exist in LayoutIds.passwordSelectActivity, which onCreate sets as the
        // content view before calling this.
        listView = (ListView)findViewById(ViewIds.passwordSelectList);
        findViewById(ViewIds.backButton).setVisibility(View.VISIBLE);
        TextView titleText = (TextView)findViewById(ViewIds.titleText);
        titleText.setText(StringIds.passwordSelectTitle);
    }
    
    /**
     * 保险证件，银行账户，密码账号，菜单
     */
    public final void loadPasswordItems()
    {
        // Logs both extras with the same defaults used below.
        Tracer.d("PasswordSelectActivity", " onActivityResult == parentId : " + getIntent().getIntExtra("parentId", 2) + " id:"+ getIntent().getIntExtra("id", 2));
        String[] items = null;
        // A missing extra shows category 2. Any value outside 2 to 7 leaves items null, so the
        // adapter is never filled and the list stays empty.
        switch (getIntent().getIntExtra("parentId", 2)) // 参数
        {
            case 2:
                items = getResources().getStringArray(ArrayIds.documentCategoryItems);
                break;
            case 3:
                items = getResources().getStringArray(ArrayIds.walletCategoryItems);
                break;
            case 4:
                items = getResources().getStringArray(ArrayIds.websiteCategoryItems);
                break;
            case 5:
                items = getResources().getStringArray(ArrayIds.accountCategoryItems);
                break;
            case 6:
                items = getResources().getStringArray(ArrayIds.emailCategoryItems);
                break;
            case 7:
                items = getResources().getStringArray(ArrayIds.otherCategoryItems);
                break;
        }
        
        if (items != null)
        {
            String[] iconNames = null;
            if ("zh".equals(PhoneUtils.getSystemLanguage()))
            {
                // items is non-null only for parentId 2 to 7, and both maps hold all six keys, so
                // this lookup finds a list.
                iconNames = (String[])zhIconNames.get(getIntent().getIntExtra("parentId", 2));
            }
            else
            {
                iconNames = (String[])defaultIconNames.get(getIntent().getIntExtra("parentId", 2));// 英文
            }
            List<PasswordItem> listItem = new ArrayList<PasswordItem>();
            for (int i = 0; i < items.length; i++)
            {
                PasswordItem item = new PasswordItem();
                // [title]@[alias]
                String[] titleAlias = items[i].split("@");
                item.title = titleAlias[0];
                // Pairs entries and icons purely by position, so reordering either array changes
                // which icon a row shows.
                item.iconName = iconNames[i];
                if (titleAlias.length > 1)
                {
                    item.alias = titleAlias[1];
                }
                listItem.add(item);
            }
            // Replaces whatever the adapter held with the freshly built rows.
            adapter.setItems((ArrayList) listItem);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only on RESULT_OK is the editor's data passed on. The picker
        // closes on any result, and requestCode is not checked.
        if (RESULT_OK == resultCode)
        {
            setResult(resultCode, data);
        }
        finish();
    }
    
    @Override
    public void onClick(View view)
    {
        // Only the back button has this listener, so any other id is ignored.
        if (view.getId() == ViewIds.backButton)
        {
            finish();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.passwordSelectActivity);
        findViewById(ViewIds.backButton).setOnClickListener(this);
        setTitleText(getString(StringIds.passwordSelectLabel));
        // Must precede setupAdapter, because listView is assigned here.
        initViews();
        setupAdapter();
        bindItemClick();
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        
        Intent intent = new Intent(this, PasswordDetalisActivity.class);
        PasswordItem item = adapter.getItem(position);
        // Row 0 with an alias is edited under its alias. For example "Custom@Mine" opens with
        // title "Mine" and no alias. The change is made on the object adapter.getItem returned.
        if (position == 0 && item.alias != null)
        {
            item.title = item.alias;
            item.alias = null;
        }
        
        // -1 rather than 0: PasswordItem.equals treats two items with itemId 0 as unequal, but two
        // items with -1 as equal.
        item.itemId = -1;
        item.iconResId = ArrayIds.customDocumentFields;
        // Read from "id" with default 1, not from "parentId". PasswordItem.getIconArray switches
        // on categoryId, and 1 matches none of its cases, so it falls to the default account
        // fields.
        item.categoryId = getIntent().getIntExtra("id", 1);
        // Only the fields PasswordItem.writeToParcel writes reach the editor; the rest arrive at
        // their defaults.
        intent.putExtra("item", item);
        intent.putExtra("isEdit", true);
        
        // onActivityResult does not check request code 3, so any result closes this screen.
        startActivityForResult(intent, 3);
    }
}
