package app.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db2.ProfileTable;

/** The shipped country list: a country is found again by its English or Chinese name, and a profile's country by its id. */
@RunWith(RobolectricTestRunner.class)
public class CountryListTest {

    @Test
    public void aCountryIsFoundByEitherName() {
        CountryList countries = new CountryList(RuntimeEnvironment.getApplication());
        assertEquals(61, countries.getCountryId("Australia"));
        assertEquals(43, countries.getCountryId("奥地利"));
        assertEquals(0, countries.getCountryId("Atlantis"));
        assertEquals("Australia", ProfileTable.getCountry(61, RuntimeEnvironment.getApplication()).englishName);
    }
}
