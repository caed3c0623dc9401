/*
 * Checks that ReleaseLinks.acceptsDownload accepts the two shown release links. Each refused link
 * differs in one way: null, non-https, explicit port, user info, query, fragment, other host or
 * folder, empty version part, percent-encoding, a 500-digit version or no link at all.
 */
package ru.dalvora.fireline;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReleaseLinksTest {
  @Test public void acceptsOnlyReleaseApksOnTheKnownHosts() {
    assertTrue(ReleaseLinks.acceptsDownload("https://site.example/downloads/Zombie-Fireline-1.4.80.apk"));
    assertTrue(ReleaseLinks.acceptsDownload("https://backend.example/games/downloads/Zombie-Fireline-2.apk"));
    String site = "https://site.example/downloads/";
    String[] refused = {null, "http://site.example/downloads/Zombie-Fireline-1.apk",
        "https://site.example:443/downloads/Zombie-Fireline-1.apk", "https://u@site.example/downloads/Zombie-Fireline-1.apk",
        site + "Zombie-Fireline-1.apk?v=1", site + "Zombie-Fireline-1.apk#v", "https://other.example/downloads/Zombie-Fireline-1.apk",
        "https://site.example/games/downloads/Zombie-Fireline-1.apk", site + "Zombie-Fireline-1..4.apk",
        site + "Zombie%2DFireline-1.apk", site + "Zombie-Fireline-" + "1".repeat(500) + ".apk", "not a link"};
    // The link is the assertion message, so a failure names it.
    for (String link : refused) assertFalse(link, ReleaseLinks.acceptsDownload(link));
  }
}
