/*
 * Checks that TestAssetProfile reads each user's active work profile from the target of a
 * workspace/<user>/default symbolic link under NS_WDIR. It also checks that the result is cached
 * per user and that setting or deleting a profile overrides or drops that cache.
 */
package org.dorrerio.main.testasset.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestAssetProfileTest {

  @TempDir
  Path work;

  private String oldWorkDir;

  /**
   * Creates workspace/user/profile under the temp dir and points workspace/user/default at it,
   * replacing any older link.
   */
  private void link(String user, String profile) throws Exception {
    Path dir = Files.createDirectories(work.resolve("workspace/" + user + "/" + profile));
    Path link = work.resolve("workspace/" + user + "/default");
    Files.deleteIfExists(link);
    Files.createSymbolicLink(link, dir);
  }

  @AfterEach
  void restore() {
    // Puts NS_WDIR back as it was before the test, clearing it when it was unset, so later tests
    // in the same JVM see the build's value.
    if (oldWorkDir == null)
      System.clearProperty("NS_WDIR");
    else
      System.setProperty("NS_WDIR", oldWorkDir);
  }

  @Test
  void activeWorkProfileComesFromTheDefaultLinkAndIsCachedPerUser() throws Exception {
    oldWorkDir = System.getProperty("NS_WDIR");
    System.setProperty("NS_WDIR", work.toString());
    link("bob", "p1");
    link("admin", "adminProfile");

    assertEquals("p1", TestAssetProfile.getActiveWorkProfile("bob"));
    // examplecorp has no link of its own; the test expects it to get the admin user's profile.
    assertEquals("adminProfile", TestAssetProfile.getActiveWorkProfile("examplecorp"));
    assertNull(TestAssetProfile.getActiveWorkProfile("nolink"));

    // the cache holds until it is changed or its profile is deleted
    link("bob", "p2");
    // Still p1 although the link now points at p2, because the earlier read is cached; deleting
    // the profile set by hand drops the cache, so the link is read again.
    assertEquals("p1", TestAssetProfile.getActiveWorkProfile("bob"));
    TestAssetProfile.setActiveWorkProfile("bob", "chosen");
    assertEquals("chosen", TestAssetProfile.getActiveWorkProfile("bob"));
    TestAssetProfile.deleteWorkProfile("chosen");
    assertEquals("p2", TestAssetProfile.getActiveWorkProfile("bob"));
  }
}
