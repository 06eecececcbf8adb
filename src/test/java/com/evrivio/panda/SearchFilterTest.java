/*
 * Checks that SearchFilter.populate writes into ClientParams only the criteria that were set. It
 * also checks that sex, marital and age indexes become the codes the server expects, and that an
 * untouched filter adds nothing.
 */
package com.evrivio.panda;

import static org.junit.Assert.assertEquals;

import com.evrivio.panda.beans.SearchFilter;
import com.evrivio.panda.http.ClientParams;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** SearchFilter.populate: only the criteria set, sex and marital codes, age buckets. */
public class SearchFilterTest extends AppTest {

    /**
     * Each call builds fresh "search"/"search" params, so the returned map holds only what this
     * one filter added.
     */
    private static Map<String, String> populate(SearchFilter filter) {
        ClientParams params = new ClientParams("search", "search");
        filter.populate(params);
        return params.getValues();
    }

    @Test
    public void populateSendsOnlyTheCriteriaSetAsTheServerCodes() {
        assertEquals(Collections.<String, String>emptyMap(), populate(new SearchFilter()));

        SearchFilter filter = new SearchFilter();
        filter.setName("bea");
        filter.setNear(true);
        filter.setOnline(true);
        filter.setPhoto(true);
        // Sex 1 is sent as "M", and 2 as "F" (checked further down).
        filter.setSex(1);
        filter.setMarital(4);
        filter.setState("SP");
        filter.setCity("Santos");
        // Age index 2 becomes the bucket 19 to 30, sent as the pair ages/agef.
        filter.setAge(2);
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("txt", "bea");
        expected.put("near", "true");
        expected.put("online", "true");
        expected.put("photo", "true");
        expected.put("sex", "M");
        expected.put("marital", "CA");
        expected.put("state", "SP");
        expected.put("city", "Santos");
        expected.put("ages", "19");
        expected.put("agef", "30");
        assertEquals(expected, populate(filter));

        filter = new SearchFilter();
        filter.setSex(2);
        assertEquals("F", populate(filter).get("sex"));

        // Marital index i+1 maps to marital[i]: 1 is "SO", 4 is "CA" and 7 is "DI".
        String[] marital = {"SO", "NA", "NO", "CA", "VI", "SE", "DI"};
        for (int i = 0; i < marital.length; i++) {
            filter = new SearchFilter();
            filter.setMarital(i + 1);
            assertEquals(marital[i], populate(filter).get("marital"));
        }

        // Age index i+1 maps to ages[i]; the last bucket, index 5, is sent with 999 as its upper
        // bound.
        int[][] ages = {{14, 18}, {19, 30}, {31, 40}, {41, 50}, {51, 999}};
        for (int i = 0; i < ages.length; i++) {
            filter = new SearchFilter();
            filter.setAge(i + 1);
            Map<String, String> values = populate(filter);
            assertEquals(String.valueOf(ages[i][0]), values.get("ages"));
            assertEquals(String.valueOf(ages[i][1]), values.get("agef"));
        }
        filter = new SearchFilter();
        // An index past the last bucket adds no age fields at all, leaving the map empty.
        filter.setAge(6);
        assertEquals(Collections.<String, String>emptyMap(), populate(filter));
    }
}
