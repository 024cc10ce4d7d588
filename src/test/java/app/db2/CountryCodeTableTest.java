package app.db2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ws.cysano.im.ui.group.GroupScreensTest.next;
import static ws.cysano.im.ui.group.GroupScreensTest.tap;

import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.telvivex.PrivateGetAPhoneNumberActivity;
import ws.cysano.im.ui.telvivex.version1.PrivateSelectRegionActivity;
import ws.cysano.im.ui.telvivex.version1.PrivateSelectYourTelviVexActivity;

/**
 * The US number's region picker, reached by taps from the start, looks cities up in the shipped
 * country table: each row shows its area, code and state, and a tap lists the server's numbers of
 * that code (a Canadian code through the Canadian request). A typed US code asks the server for its
 * numbers with the nearby codes of the shipped area-code table.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "app.db2"}) // a sandbox of its own: the app's singletons start afresh
public class CountryCodeTableTest {

    @Test
    public void aCityShowsItsCodeAndStateAndItsNumbersAndATypedCodeItsNearbyOnes() throws Exception {
        MainActivity main = next(MessengerJobsTest.register(MessengerJobsTest.start("pass1234"), "Alice", "pass1234"), MainActivity.class);
        main.mainGrid.performItemClick(main.mainGrid.getChildAt(4), 4, 4);
        StartTest.settle(main);
        tap(main.findViewById(R.id.more_virtual_number_layout));
        PrivateGetAPhoneNumberActivity countries = next(main, PrivateGetAPhoneNumberActivity.class);
        tap(countries.findViewById(R.id.get_number_layout));
        PrivateSelectRegionActivity regions = next(countries, PrivateSelectRegionActivity.class);

        // the server lists the typed code's numbers, then those of its nearby codes (New York's overlays
        // first); a code that the table lacks goes alone
        assertEquals(List.of("212", "646", "332", "917", "718", "347", "929", "201", "551"), search(regions, "212"));
        tap(regions.clearButton);
        assertEquals(List.of("646"), search(regions, "646"));
        tap(regions.clearButton);

        pick(regions, "Jersey", "Jersey City 201 New Jersey", "1201");
        tap(regions.clearButton);
        pick(regions, "ottawa", "Ottawa 613 Canada", "1613");
    }

    /** Types an area code and taps search: the area codes of the numbers listed, in their order. */
    private static List<String> search(PrivateSelectRegionActivity regions, String code) throws Exception {
        regions.searchInput.setText(code);
        tap(regions.searchButton);
        MessengerJobsTest.await(regions.regionAdapter::isSearching);
        return IntStream.range(0, regions.regionAdapter.getCount())
                .mapToObj(i -> String.valueOf(regions.regionAdapter.getItem(i).code.areaCode)).distinct().collect(Collectors.toList());
    }

    /** Types a city's first letters, checks the table's row and taps it; the server's numbers of its code follow. */
    private static void pick(PrivateSelectRegionActivity regions, String typed, String row, String prefix) throws Exception {
        regions.searchInput.setText(typed);
        StartTest.settle(regions);
        ListView list = regions.areaListView;
        assertEquals(1, list.getCount());
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.search_text)).getText().toString().endsWith(row));
        list.performItemClick(list.getChildAt(0), 0, 0);
        PrivateSelectYourTelviVexActivity numbers = next(regions, PrivateSelectYourTelviVexActivity.class);
        MessengerJobsTest.await(() -> numbers.adapter.getCount() > 0);
        assertTrue(numbers.adapter.getItem(0).phoneNumber.startsWith(prefix));
    }
}
