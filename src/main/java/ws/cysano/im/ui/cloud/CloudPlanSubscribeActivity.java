/*
 * Shows the cloud vault plans a user can buy, or the higher plans an existing owner can upgrade
 * to, with live store prices once billing answers. onCreate binds the views, builds the plan list
 * from the optional "productId" extra, starts watching billing and hooks up row clicks. When the
 * billing observer finds product details, it sets priceInited and refreshes the adapter, so each
 * row's price comes from bindPrice instead of the fallback resource string. Tapping a plan opens a
 * package screen for a result; an OK result is passed back to this screen's caller, and this
 * screen closes.
 */
package ws.cysano.im.ui.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.analytics.Analytics2;
import app.billing.BillingViewModel;
import app.alerts.PremiumCloudFlow;
import product.ProductDetails;
import app.billing3.PurchaseHelper;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.view.BaseActivity;

public class CloudPlanSubscribeActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	public TextView titleText, subtitleText;
	public ListView planListView;
	public PlanAdapter adapter;
	/**
	 * Empty means the user owns no plan. initList fills it from the intent, and openPackageScreen
	 * uses it to choose between the purchase screen and the refill/upgrade screen.
	 */
	public String productId = "";

    public BillingViewModel viewModel;
    public BillingClientLifecycle billingLifecycle;
    /**
     * Stays false until billing returns details for the first SKU; until then every row shows the
     * first entry of its fallback price resource.
     */
    public boolean priceInited = false;
    /**
     * Checked with a post-increment in initBilling: calls see 1, 2 and 3 and go ahead; the fourth
     * sees 4 > 3 and returns, so billing is set up at most three times.
     */
    public int billingInitCount = 1;
    /**
     * Holds lowercased SKUs, matching the lowercased lookups in handleResult and bindPrice.
     */
    public ArrayList subsSkuList = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addBackCallback(this::onBackClicked);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceIdsGroupG.cloud_plan_subscribe);
		bindViews();
		initList();
        initBilling();
		bindItemClick();
		// Checked only after all setup, so when the premium flow applies, the screen closes even
		// though billing observation has already started.
		if (PremiumCloudFlow.getInstance().shouldUseCloudPremium()) {
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public final void initBilling() {
		if (billingInitCount++ > 3) {
			// max Init Times
			return;
		}

		// The view model is scoped to this activity; the billing lifecycle object is shared
		// through the application.
		viewModel = ViewModelProviders.of(this).get(BillingViewModel.class);
        billingLifecycle = ((KexinApp) getApplication()).getBillingLifecycle();

		subsSkuList.add("CM_AND_IAP_BASIC_VAULT".toLowerCase());
		subsSkuList.add("CM_AND_IAP_PREMIUM_VAULT".toLowerCase());
		subsSkuList.add("CM_AND_IAP_SUPER_VAULT".toLowerCase());

        // PurchaseHelper reports back through billingCallback with a Boolean result.
        PurchaseHelper.observePurchaseList(this, subsSkuList, billingCallback, viewModel, billingLifecycle);
	}

    public Observer billingCallback = new Observer() {
        @Override
        public void onChanged(Object result) {
            handleResult((Boolean) result);
        }

        public void handleResult(Boolean result) {
            // Only a success that also yields details for the first SKU (basic) counts as loaded;
            // every other outcome calls initBilling again, which the attempt counter caps.
            if (result) {
                ProductDetails details = viewModel.findProductDetails(((String) subsSkuList.get(0)).toLowerCase());
                if (details != null) {
                    priceInited = true;
                    refreshAdapter();
                    // Removes this activity's observers once prices are in, so later query results
                    // no longer refresh the list.
                    billingLifecycle.productQueryResults.removeObservers(CloudPlanSubscribeActivity.this);
                } else {
                    initBilling();
                }
            } else {
                initBilling();
            }
        }
    };

	private void onBackClicked() {
        Analytics2.trackEvent(this, "Cloud Storage", "click_back_btn", "CloudPlanSubscribeActivity", 0L);
		finish();
	}

	private void initList() {
		if (getIntent().getStringExtra("productId") != null) {
			productId = getIntent().getStringExtra("productId");
		}

		List<String> vaultStrList = new ArrayList<>();
		// Without an owned plan, basic, premium and super are offered (standard is not). An owner
		// sees only higher tiers, for example BASIC leads to PREMIUM and SUPER. Any other
		// non-empty id gives an empty list under the upgrade titles.
		if (StringHelper.isEmpty(productId)) {
			vaultStrList.add("CM_AND_IAP_BASIC_VAULT");
			vaultStrList.add("CM_AND_IAP_PREMIUM_VAULT");
			vaultStrList.add("CM_AND_IAP_SUPER_VAULT");

		} else {
			// if owned Product Id is not null, need to jump to refill or
			// upgrade screen
			titleText.setText(ResourceIds3.cloud_upgrade_title);
			subtitleText.setText(ResourceIds3.cloud_upgrade_subtitle);
			if (productId.equals("CM_AND_IAP_BASIC_VAULT")) {
				vaultStrList.add("CM_AND_IAP_PREMIUM_VAULT");
				vaultStrList.add("CM_AND_IAP_SUPER_VAULT");
			} else if (productId.equals("CM_AND_IAP_STANDARD_VAULT")) {
				vaultStrList.add("CM_AND_IAP_PREMIUM_VAULT");
				vaultStrList.add("CM_AND_IAP_SUPER_VAULT");
			} else if (productId.equals("CM_AND_IAP_PREMIUM_VAULT")) {
				vaultStrList.add("CM_AND_IAP_SUPER_VAULT");
			} else if (productId.equals("CM_AND_IAP_SUPER_VAULT")) {
				// super plan users have no upgrade plan
				finish();
				// Returning here skips creating the adapter, so adapter stays null; refreshAdapter
				// checks for that.
				return;
			}
		}

		adapter = new PlanAdapter(this, vaultStrList);
		planListView.setAdapter(adapter);
	}

	private void bindItemClick() {
		planListView.setOnItemClickListener(this);
	}

	private void bindViews() {
		titleText = (TextView) findViewById(ResourceIds2.cloud_plan_title_text);
		// Must run before initList, which reads titleText and may replace this title with the
		// upgrade title.
		titleText.setText(ResourceIds3.cloud_plan_title);
		subtitleText = (TextView) findViewById(ResourceIds2.cloud_plan_subtitle_text);
		planListView = (ListView) findViewById(ResourceIds2.cloud_plan_list);
	}

	public final void openPackageScreen(String productId, String cloud_upgrade_productId) {
		// Both branches send both extras and use request code 101, which onActivityResult checks
		// for.
		if (StringHelper.isEmpty(productId)) {
			Intent intent = new Intent(this, CloudPackageInfoActivity.class);
			intent.putExtra("productId", productId);
			intent.putExtra("cloud_upgrade_productId", cloud_upgrade_productId);
			startActivityForResult(intent, 101);
		} else {
			Intent intent = new Intent(this,
					CloudPackageRefillUpgradeNewActivity.class);
			intent.putExtra("productId", productId);
			intent.putExtra("cloud_upgrade_productId", cloud_upgrade_productId);
			startActivityForResult(intent, 101);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Copies the child's extras into a fresh intent, so this screen's caller receives the
		// chosen package data with RESULT_OK.
		if (requestCode == 101 && resultCode == RESULT_OK) {
			Intent it = new Intent();
			it.putExtras(data);
			setResult(RESULT_OK, it);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == ResourceIds2.cloud_plan_back_btn) {
			onBackClicked();
		}

	}

	public final void refreshAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Lowercases the SKU to match the stored product details; if billing has no details for it,
	 * the text keeps whatever it showed before.
	 */
	public final void bindPrice(TextView priceText, String sku) {
		if (viewModel != null && priceInited) {
			ProductDetails details = viewModel.findProductDetails(sku.toLowerCase());
			if (details != null) {
				priceText.setText(details.getPrice());
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
			// The row item is the plan id string; it travels as cloud_upgrade_productId next to
			// the owned productId.
			String product = adapter.getItem(position);
			openPackageScreen(productId, product);

	}

	public class PlanAdapter extends BaseAdapter {
		public LayoutInflater inflater;
		public List resultList = new ArrayList();

		public PlanAdapter(Context ctx, List list) {
			this.resultList = list;
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return resultList.size();
		}

		@Override
		public String getItem(int position) {
			return (String) resultList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			// View-holder pattern: a recycled row keeps its looked-up child views in its tag, so
			// findViewById runs only when a row is first inflated.
			ViewHolder holder = null;
			if (view == null) {
				view = inflater.inflate(ResourceIdsGroupG.cloud_plan_item, null);
				holder = new ViewHolder();
				holder.planIcon = (ImageView) view.findViewById(ResourceIds2.plan_item_icon);
				holder.titleText = (TextView) view.findViewById(ResourceIds2.plan_item_name);
				holder.periodText = (TextView) view.findViewById(ResourceIds2.plan_item_period);
				holder.priceText = (TextView) view.findViewById(ResourceIds2.plan_item_price);
				holder.divider = (ImageView) view.findViewById(ResourceIds2.plan_item_divider);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			String plan = (String) getItem(position);
			// Every plan shows the same 365-day period, formatted into the cloud_plan_days string.
			int storage = 365;
			holder.periodText.setText(getResources().getString(ResourceIds3.cloud_plan_days, storage));
			// Each branch sets the icon and name, then uses the live price once priceInited is
			// set, or else the first value of a comma-separated price resource.
			if (plan.endsWith("CM_AND_IAP_BASIC_VAULT")) {
				String[] split = getResources().getString(ResourceIds3.basic_vault_prices)
						.split(",");
				holder.planIcon.setImageResource(ResourceIds.basic_vault_icon);
				holder.titleText.setText(ResourceIds3.basic_vault_name);
				if (priceInited) {
					bindPrice(holder.priceText, "CM_AND_IAP_BASIC_VAULT");
				} else {
					holder.priceText.setText(split[0]);
				}

			} else if (plan.endsWith("CM_AND_IAP_STANDARD_VAULT")) {
				String[] split = getResources().getString(ResourceIds3.standard_vault_prices)
						.split(",");
				holder.planIcon.setImageResource(ResourceIds.standard_vault_icon);
				holder.titleText.setText(ResourceIds3.standard_vault_name);
				if (priceInited) {
					bindPrice(holder.priceText, "CM_AND_IAP_STANDARD_VAULT");
				} else {
					holder.priceText.setText(split[0]);
				}

			} else if (plan.endsWith("CM_AND_IAP_PREMIUM_VAULT")) {
				String[] split = getResources().getString(ResourceIds3.premium_vault_prices)
						.split(",");
				holder.planIcon.setImageResource(ResourceIds.premium_vault_icon);
				holder.titleText.setText(ResourceIds3.premium_vault_name);
				if (priceInited) {
					bindPrice(holder.priceText, "CM_AND_IAP_PREMIUM_VAULT");
				} else {
					holder.priceText.setText(split[0]);
				}

			} else if (plan.endsWith("CM_AND_IAP_SUPER_VAULT")) {
				String[] split = getResources().getString(ResourceIds3.super_vault_prices)
						.split(",");
				holder.planIcon.setImageResource(ResourceIds.super_vault_icon);
				holder.titleText.setText(ResourceIds3.super_vault_name);
				if (priceInited) {
					bindPrice(holder.priceText, "CM_AND_IAP_SUPER_VAULT");
				} else {
					holder.priceText.setText(split[0]);
				}

			}
			// Set in both directions because a recycled row keeps its previous divider visibility;
			// only the last row hides it.
			if (position == getCount() - 1) {
				holder.divider.setVisibility(View.GONE);
			} else {
				holder.divider.setVisibility(View.VISIBLE);
			}
			return view;
		}

	}

	public class ViewHolder {
		public ImageView planIcon, divider;
		public TextView titleText, periodText, priceText;
	}

}
