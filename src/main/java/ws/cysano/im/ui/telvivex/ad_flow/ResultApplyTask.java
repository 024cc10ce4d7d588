/*
 * Runs on the activity's main-thread handler after ResultFilterTask and turns the filtered search
 * results into the shown list. With paging on, it resets the index and takes the first five
 * category 0 numbers through fillNumbers; with paging off, it lists every number. It then shows
 * the no-result layout with either the area options panel, when no listed number is in the
 * searched area code, or the hint chosen by updateResultTitle.
 */
package ws.cysano.im.ui.telvivex.ad_flow;

import android.view.View;

import app.util.PhoneUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import ws.cysano.im.telvivex.bean.CodeBean;

public class ResultApplyTask implements Runnable {
    public final ResultFilterTask filterTask;
    public final LinkedHashMap resultMap;
    public final ArrayList resultList;

    public ResultApplyTask(ResultFilterTask filterTask, LinkedHashMap resultMap, ArrayList resultList) {
        this.filterTask = filterTask;
        this.resultMap = resultMap;
        this.resultList = resultList;
    }

    @Override
    public void run() {
        boolean showAreaPanel = true;
        if (ADFlowPrivateSelectPhoneNumberActivity.isPreSearchEnabled(filterTask.receiver.owner)) {
            // Paging restarts from the first result each time a search comes back.
            ADFlowPrivateSelectPhoneNumberActivity.setCodesListIndex(filterTask.receiver.owner, 0);
            showAreaPanel = ADFlowPrivateSelectPhoneNumberActivity.invokeFillNumbers(filterTask.receiver.owner,
                    filterTask.codeList, resultMap, resultList,
                    ADFlowPrivateSelectPhoneNumberActivity.getFreeChance(filterTask.receiver.owner), true);
            ADFlowPrivateSelectPhoneNumberActivity.invokeApplyPreSearchResults(filterTask.receiver.owner, resultMap,
                    resultList, true);
        } else {
            // Paging off: every returned number is prepared and listed, with no category filter
            // and no five-item limit.
            for (CodeBean object : (List<CodeBean>) filterTask.codeList) {
                object.codeType = ADFlowPrivateSelectPhoneNumberActivity.getFreeChance(filterTask.receiver.owner);

                object.cityName = PhoneUtils.capitalizeWords(object.cityName);

                //show area panel if current area satisfies
                if (showAreaPanel
                        && ADFlowPrivateSelectPhoneNumberActivity.getSearchAreaCode(filterTask.receiver.owner) == object.areaCode) {
                    showAreaPanel = false;
                }
                resultMap.put(object, false);
            }
            ADFlowPrivateSelectPhoneNumberActivity.getAdapter(filterTask.receiver.owner).setCheckedItems(resultMap);
        }
        // after task complete
        ADFlowPrivateSelectPhoneNumberActivity.getSearchButton(filterTask.receiver.owner).setVisibility(View.GONE);
        ADFlowPrivateSelectPhoneNumberActivity.getNoResultLayout(filterTask.receiver.owner).setVisibility(View.VISIBLE);
        ADFlowPrivateSelectPhoneNumberActivity.getResultsContainer(filterTask.receiver.owner).setVisibility(View.GONE);

        // Example: a search for 212 that returns only 646 and 917 numbers keeps showAreaPanel
        // true. The options panel is then titled 212, and the hint compares the first item with
        // 212's same-city and nearby codes.
        if (showAreaPanel) {
            ADFlowPrivateSelectPhoneNumberActivity.invokeShowOptionsPanel(filterTask.receiver.owner, true, false,
                    "" + ADFlowPrivateSelectPhoneNumberActivity.getSearchAreaCode(filterTask.receiver.owner));
            ADFlowPrivateSelectPhoneNumberActivity.invokeUpdateResultTitle(filterTask.receiver.owner, false, resultMap, true,
                    "" + ADFlowPrivateSelectPhoneNumberActivity.getSearchAreaCode(filterTask.receiver.owner));
        } else {
            ADFlowPrivateSelectPhoneNumberActivity.getOptionsLayout(filterTask.receiver.owner).setVisibility(View.GONE);
            ADFlowPrivateSelectPhoneNumberActivity.invokeUpdateResultTitle(filterTask.receiver.owner, true, resultMap,
                    false, "");
        }
    }
}
