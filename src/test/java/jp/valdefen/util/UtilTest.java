/*
 * Checks four helpers: adding query parameters, splitting mailto links, comparing hosts, and
 * picking the most accurate location.
 */
package jp.valdefen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void addParamJoinsWithQuestionMarkOrAmpersand() {
        // Without a query, "?" is added and the leading "&" of the parameters is dropped. With
        // one, "&" joins them. Empty parameters leave the URL unchanged.
        assertEquals("http://h/p?c=1&a=2", UrlStringUtil.addParam("http://h/p", "&c=1&a=2"));
        assertEquals("http://h/p?x=0&c=1", UrlStringUtil.addParam("http://h/p?x=0", "c=1"));
        assertEquals("http://h/p", UrlStringUtil.addParam("http://h/p", ""));
    }

    @Test
    public void mailToSplitsAddressSubjectAndBody() {
        // %2B decodes to "+" in the address and %20 to a space in the subject, while a literal "+"
        // in the body stays "+".
        MailTo m = MailTo.parse("mailto:a%2Bb@h.example?subject=Hi%20there&body=x+y");
        assertEquals("a+b@h.example", m.getTo());
        assertEquals("Hi there", m.getSubject());
        assertEquals("x+y", m.getBody());
        assertFalse(MailTo.isMailTo("http://h/"));
    }

    @Test
    public void sameHostComparesHostsOnly() {
        // Scheme, path, query and host letter case are ignored; only the host counts.
        assertTrue(StringUtil.isSameHost("http://a.example/x", "https://A.example/y?z"));
        assertFalse(StringUtil.isSameHost("http://a.example/", "http://b.example/"));
        // A null URL gives false rather than an exception.
        assertFalse(StringUtil.isSameHost(null, "http://a.example/"));
    }

    @Test
    public void mostAccurateLocationHasSmallestRadius() {
        HashMap<String, Location> locations = new HashMap<String, Location>();
        // An empty map yields null.
        assertNull(LocationUtil.getMostAccurateLocation(locations));
        for (String provider : new String[] { "gps", "network" }) {
            Location l = new Location(provider);
            l.setAccuracy(provider.equals("gps") ? 80 : 30);
            locations.put(provider, l);
        }
        // The network fix, with a 30 m radius, beats gps at 80 m. The accuracy check passes at 30
        // and fails at 80.
        assertSame(locations.get("network"), LocationUtil.getMostAccurateLocation(locations));
        assertTrue(LocationUtil.hasEnoughAccuracy(locations.get("network")));
        assertFalse(LocationUtil.hasEnoughAccuracy(locations.get("gps")));
    }
}
