/*
 * Shows a country picker for getting a phone number and routes the user to the next screen for the
 * chosen country. Rows for featured countries are built from featuredCountryCodes, filtered by the
 * session's list. Every tap sets selectedCountryCode and then calls proceedToSelection. That
 * method checks that the session is idle, may ask for storage permission, and then starts one of
 * two activities. A choice from the full list comes back through onActivityResult request 1, where
 * applySelectedCountry updates the header and selection before proceeding.
 */
package ws.cysano.im.ui.telvivex.ad_flow;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.Analytics;

import app.core2.AppSession;

import app.dialog2.MessageDialog;

import app.permission.PermissionManager;

import app.resources.DimenRes;
import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;
import resources.ViewIds;

import app.util.DialogUtils;
import util.Tracer;

import ws.cysano.im.ui.telvivex.BasePrivateActivity;
import ws.cysano.im.ui.telvivex.PrivateMultiCountryListActivity;

public class ADFlowPrivateGetAPhoneNumberActivity extends BasePrivateActivity implements View.OnClickListener {
  public RelativeLayout usaCanadaRow;
  public ImageView countryIcon;
  public TextView countryNameView;
  public LinearLayout countryListContainer;
  public View placeholderView;

  /**
   * Stays 0 until a row is tapped or a list result arrives. It is written by onClick and
   * applySelectedCountry, and read by proceedToSelection and trackCountrySelected.
   */
  public int selectedCountryCode;
  public final int usaCanadaCode = 1;
  public final int chinaCode = 86, mexicoCode = 52;
  public final int[] allCountryCodes = {1, 44, 32, 61, 31, 33, 60, 45, 48, 43, 46};
  /**
   * Row order follows this array. A code with no case in bindCountryItem would get a row with no
   * flag background and the layout's own text.
   */
  public final int[] featuredCountryCodes = {32, 61, 31, 33, 45, 48, 43, 46};

  /**
   * Only informs the user; the selection is not retried after the dialog closes.
   */
  private void showDisconnectDialog() {
    MessageDialog messageDialog = new MessageDialog(this);
    messageDialog.setTitle(StringIds.disconnect_title);
    messageDialog.showMessage(StringIds.disconnect_message);
    messageDialog.setExtraButton(StringIds.ok, null);
    messageDialog.show();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView, so this order is required.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(LayoutIds.activity_get_phone_number);
    setTitleText(getString(StringIds.get_phone_number_title));
    initViews();
    // Needs countryListContainer, which initViews sets, so it must run after initViews.
    addFeaturedCountries();
    Analytics.logEvent("register", "ad_select_country_view");
  }

  private void initViews() {
    countryIcon = (ImageView) findViewById(ViewIds.selected_country_icon);
    countryNameView = (TextView) findViewById(ViewIds.selected_country_name);
    countryNameView.setOnClickListener(this);
    usaCanadaRow = (RelativeLayout) findViewById(ViewIds.usa_canada_row);
    usaCanadaRow.setOnClickListener(this);
    placeholderView = findViewById(ViewIds.placeholder);
    countryNameView.setText(getString(StringIds.default_country_name));
    countryListContainer = (LinearLayout) findViewById(ViewIds.country_list);
    findViewById(ViewIds.back_button).setOnClickListener(this);
    findViewById(ViewIds.uk_row).setOnClickListener(this);
    findViewById(ViewIds.uk_country_name).setOnClickListener(this);
    findViewById(ViewIds.cancel_button).setOnClickListener(this);
    placeholderView.setVisibility(View.GONE);
    countryIcon.setImageResource(ResourceIds.default_country_flag);
  }

  /**
   * With no session list, all eight featured codes get rows. With a session list of {44, 33, 46},
   * rows appear for 33 and then 46, in featured order rather than session order, and 44 gets none
   * because it is not featured. The break keeps a repeated session code from adding a second row.
   */
  private void addFeaturedCountries() {
    int featuredCount = featuredCountryCodes.length;
    int[] selectedPositions = AppSession.getInstance().selectedPositions;
    if(selectedPositions == null) {
      selectedPositions = featuredCountryCodes;
    } else {
      selectedPositions = AppSession.getInstance().selectedPositions;
    }
    // Only featured countries that are also in the available list get a row
    for(int i = 0; i < featuredCount; i++) {
      for(int j = 0; j < selectedPositions.length; j++) {
        if(featuredCountryCodes[i] == selectedPositions[j]) {
          addCountryItem(featuredCountryCodes[i]);
          break;
        }
      }
    }
  }

  /**
   * The click listener and the tag go on the inner country_item view, since onClick matches that
   * id and reads the code back from its tag.
   */
  private void addCountryItem(int countryCode) {
    int itemHeight = getResources().getDimensionPixelOffset(DimenRes.country_item_height);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
    View view = View.inflate(this, LayoutIds.country_list_item, null);
    view.setLayoutParams(lp);
    View countryView = view.findViewById(ViewIds.country_item);
    countryView.setOnClickListener(this);
    bindCountryItem((ImageView) view.findViewById(ViewIds.country_item_icon),
        (TextView) view.findViewById(ViewIds.country_item_name), countryCode);
    countryView.setTag(countryCode);
    countryListContainer.addView(view);
  }

  /**
   * The total event is always logged. Codes without a case, such as 86 or 52, log only the total.
   */
  private void trackCountrySelected() {
    Analytics.logEvent("register", "ad_mc_select_country_total");
    switch(selectedCountryCode) {
      case 32: Analytics.logEvent("register", "ad_select_country_belgium"); break;
      case 61: Analytics.logEvent("register", "ad_select_country_australia"); break;
      case 31: Analytics.logEvent("register", "ad_select_country_netherlands"); break;
      case 33: Analytics.logEvent("register", "ad_select_country_france"); break;
      case 45: Analytics.logEvent("register", "ad_select_country_denmark"); break;
      case 48: Analytics.logEvent("register", "ad_select_country_poland"); break;
      case 43: Analytics.logEvent("register", "ad_select_country_austria"); break;
      case 46: Analytics.logEvent("register", "ad_select_country_sweden"); break;
      case 60: Analytics.logEvent("register", "ad_select_country_malaysia"); break;
      case 44: Analytics.logEvent("register", "ad_select_country_united_kingdom"); break;
    }
  }

  /**
   * The steps run in order: idle check, then permission, then routing. A granted permission
   * re-runs this whole method.
   */
  private void proceedToSelection() {
    if(!AppSession.getInstance().isIdle) {
      Tracer.info("ADFlowPrivateGetAPhoneNumberActivity", "*********** disconnect");
      showDisconnectDialog();
      return;
    }

    // Before Android 13, storage permission may be asked for here. If the request does not go
    // ahead at once, this returns. Granting re-enters proceedToSelection, which runs every
    // check again, the idle check included. Denying leaves the user on this screen.
    if (!PermissionManager.getInstance().canShowPermissionDialog() && !PermissionManager.isAndroid13OrLater()) {
      if (!requestPermissions("PrivateGetAPhoneNumberActivity", "storage", true,
          new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
          new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted(PermissionManager.PermissionResult result) {
              proceedToSelection();
            }

            @Override
            public void onDenied(PermissionManager.PermissionResult result, boolean shouldShowRationale) {
            }
          })) {
        return;
      }
    }

    // Code 1 goes to a different screen with no extra, and trackCountrySelected is not called for
    // it.
    if(selectedCountryCode == usaCanadaCode) {
      Analytics.logEvent("register", "ad_select_country_usa_canada");
      Intent intent = new Intent(this, ADFlowPrivateSelectPhoneNumberActivity.class);
      startActivity(intent);
      return;
    }

    trackCountrySelected();
    Intent intent = new Intent(this, ADFlowPrivateMultiCountrySelectNumberActivity.class);
    // The next screen reads the code from this extra, for example 33 after the France row is
    // tapped.
    intent.putExtra("country_code", selectedCountryCode);
    startActivity(intent);
  }

  /**
   * The background is cleared first, so any code without a case, such as 1 or 44, ends with no
   * flag and keeps the inflated text.
   */
  private void bindCountryItem(ImageView imageView, TextView textView, int code) {
    imageView.setBackgroundResource(0);
    switch(code) {
      case 32:
        imageView.setBackgroundResource(ResourceIds.flag_belgium);
        textView.setText(getString(StringIds.country_belgium));
        break;
      case 61:
        imageView.setBackgroundResource(ResourceIds.flag_australia);
        textView.setText(getString(StringIds.country_australia));
        break;
      case 31:
        imageView.setBackgroundResource(ResourceIds.flag_netherlands);
        textView.setText(getString(StringIds.country_netherlands));
        break;
      case 33:
        imageView.setBackgroundResource(ResourceIds.flag_france);
        textView.setText(getString(StringIds.country_france));
        break;
      case 45:
        imageView.setBackgroundResource(ResourceIds.flag_denmark);
        textView.setText(getString(StringIds.country_denmark));
        break;
      case 48:
        imageView.setBackgroundResource(ResourceIds.flag_poland);
        textView.setText(getString(StringIds.country_poland));
        break;
      case 43:
        imageView.setBackgroundResource(ResourceIds.flag_austria);
        textView.setText(getString(StringIds.country_austria));
        break;
      case 46:
        imageView.setBackgroundResource(ResourceIds.flag_sweden);
        textView.setText(getString(StringIds.country_sweden));
        break;
      case 60:
        imageView.setBackgroundResource(ResourceIds.flag_malaysia);
        textView.setText(getString(StringIds.country_malaysia));
        break;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch(requestCode) {
      case 1:
        if(resultCode == Activity.RESULT_OK) {
          // These extras come from the country list screen; each falls back to -1 when absent.
          int index = data.getIntExtra("selectIndex", -1);
          int iconId = data.getIntExtra("icon", -1);
          int nameId = data.getIntExtra("name", -1);
          int extensionCode = data.getIntExtra("code", -1);
          applySelectedCountry(iconId, nameId, extensionCode, index);
          // For these two codes, applySelectedCountry has already shown an alert and switched to
          // code 1, so the user stays here to confirm.
          if(chinaCode != extensionCode && mexicoCode != extensionCode) {
            proceedToSelection();
          }
        }
        break;
      case 4:
        // The dialog stays open only for RESULT_OK with is_paypal true; any other outcome,
        // including cancel, dismisses it.
        if(!(resultCode == Activity.RESULT_OK && data.getBooleanExtra("is_paypal", false))) {
          dismissDialog();
        }
        break;
    }
  }

  /**
   * For example, extensionCode 33 sets the code to 33, and the label becomes the name plus "(+",
   * CODES[index] and ")". Code 86 or 52 becomes code 1 with the fallback name, icon ICONS[0],
   * index 0, and an alert. The label's suffix comes from CODES[index], not from extensionCode.
   */
  public final void applySelectedCountry(int iconId, int nameId, int extensionCode, int index) {
    if(extensionCode == 1) {
      selectedCountryCode = 1;
    } else if(extensionCode == 86 || extensionCode == 52 ) {
      // These codes fall back to the first entry of the country list
      selectedCountryCode = 1;
      nameId = StringIds.fallback_country_name;
      iconId = PrivateMultiCountryListActivity.ICONS[0];
      index = 0;
      DialogUtils.showTitleAlert(this);
    } else {
      selectedCountryCode = extensionCode;
    }
    countryIcon.setImageDrawable(getResources().getDrawable(iconId));
    countryNameView.setText(getResources().getString(nameId)+"(+"+ PrivateMultiCountryListActivity.CODES[index]+")");
  }

  @Override
  public void onClick(View v) {
    // Clicks on ids that match no branch return without doing anything.
    int id = v.getId();
    if(id == ViewIds.back_button) {
      Analytics.logEvent("register", "ad_select_country_back_click");
      finish();
      return;
    }
    if(id == ViewIds.usa_canada_row || id == ViewIds.selected_country_name) {
      selectedCountryCode = usaCanadaCode;
    } else if(id == ViewIds.uk_row || id == ViewIds.uk_country_name) {
      // 44 is not code 1, so it takes the multi-country path and logs the united_kingdom event.
      selectedCountryCode = 44; //uk
    } else if(id == ViewIds.country_item) {
      // Unboxes the Integer set as the tag in addCountryItem.
      selectedCountryCode = (int) v.getTag();
    } else if(id == ViewIds.cancel_button) {
      onBackPressed();
      return;
    } else {
      return;
    }
    // Reached only after a branch has set selectedCountryCode.
    proceedToSelection();
  }
}
