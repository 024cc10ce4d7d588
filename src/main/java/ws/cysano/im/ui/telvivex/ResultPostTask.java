/*
 * Applies filtered search results to the activity on the main thread. In paged mode it shows the
 * first five through fillNumbers and keeps the full list for "more"; otherwise it lists every
 * result. It then sets the hint and header according to whether any result has the searched area
 * code.
 */
package ws.cysano.im.ui.telvivex;

import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.util.PhoneUtils;

import ws.cysano.im.telvivex.bean.CodeBean;

public class ResultPostTask implements Runnable {
    public final NumberFilterTask task;
    public final LinkedHashMap numberMap;
    public final ArrayList numberItems;

    public ResultPostTask(NumberFilterTask task, LinkedHashMap numberMap,
                          ArrayList numberItems) {
        this.task = task;
        this.numberMap = numberMap;
        this.numberItems = numberItems;
    }

    @Override
    public void run() {
        boolean canHandleNumbers = true;
        if (task.activity.useAreaSearch) {
            task.activity.codesListIndex = 0;

            task.activity.preSearchCodes = new ArrayList();
            task.activity.preSearchCodes.addAll(task.phoneList);
            // Scans from index 0. Passing true makes the result report whether no scanned bean
            // matches selectedAreaCode.
            canHandleNumbers = task.activity.fillNumbers(task.phoneList, numberMap, numberItems,
                    task.activity.freeChance, true);
            task.activity.applyPreSearchResults(numberMap, numberItems, true);
        } else {
            for (CodeBean codeBean : (List<CodeBean>) task.phoneList) {
                codeBean.codeType = task.activity.freeChance;
                codeBean.cityName = PhoneUtils.capitalizeWords(codeBean.cityName);
                // Drops to false at the first result in the searched area, so it stays true only
                // when none of them match.
                if ((canHandleNumbers) && (task.activity.selectedAreaCode == codeBean.areaCode)) {
                    canHandleNumbers = false;
                }

                numberMap.put(codeBean, Boolean.valueOf(false));
            }
            task.activity.numberAdapter.setCheckedItems(numberMap);
        }
        task.activity.preSearchCodes = new ArrayList();
        task.activity.preSearchCodes.addAll(task.phoneList);
        task.activity.searchButton.setVisibility(View.GONE);
        task.activity.resultsLayout.setVisibility(View.VISIBLE);
        task.activity.resultsView.setVisibility(View.GONE);

        // True means no shown number is in the searched area: the "no numbers in" hint appears and
        // the header is chosen as it is for default numbers.
        if (canHandleNumbers) {
            task.activity.updateHintState(true, false, task.activity.selectedAreaCode + "");
            task.activity.showPreSearchTitle(false, numberMap, true, task.activity.selectedAreaCode + "");
        } else {
            task.activity.hintLayout.setVisibility(View.GONE);
            task.activity.showPreSearchTitle(true, numberMap, false, "");
        }
    }
}
