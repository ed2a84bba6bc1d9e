/*
 * Caches each user's active work profile in a static map, filling a missing entry from the last
 * path element of the target of that user's workspace "default" symbolic link under the NS_WDIR
 * work directory. Set and delete let callers override or drop an entry, so the next get reads the
 * link again.
 */
package org.dorrerio.main.testasset.main;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

public class TestAssetProfile
{
  private static HashMap<String, String> userProfileMap = new HashMap<String, String>();
  private static String className = "TestAssetProfile";
  
  public static String getActiveWorkProfile(String user)
  {
    // Only a missing entry causes a link read; a cached value is returned without looking at the
    // link again, and a failed read leaves no entry, so a later call retries.
    if (userProfileMap.get(user) == null) 
    {
      try
      {
        String ns_wdir = System.getProperty("NS_WDIR");
        if (ns_wdir == null)
          ns_wdir = "/home/dorrerio/work";

        // For user "bob" the link read is <work>/workspace/bob/default; one fixed user name is
        // mapped to the "admin" workspace instead of its own.
        String linkPath = ns_wdir + "/workspace/" + (user.equals("dorrerio")? "admin": user) + "/default";
        Path symbolicLink = new File(linkPath).toPath();

        // The last element of the link target is the active work profile
        String strPath = Files.readSymbolicLink(symbolicLink).toString();
        String[] pathArray = strPath.split("/");
        // For a target "/data/profiles/p1" the split gives [.., "profiles", "p1"] and "p1" is
        // stored; a trailing slash changes nothing because split drops trailing empty strings.
        setActiveWorkProfile(user, pathArray[pathArray.length - 1]);
      }
      catch (IOException ioe)
      {
        // The error goes only to standard output, and the method then returns null for this user.
        System.out.println(className + "|getActiveWorkProfile|Exception - " + ioe);
      }
    }

    return userProfileMap.get(user);
  }

  public static void setActiveWorkProfile(String user, String activeWorkProfile)
  {
    userProfileMap.put(user, activeWorkProfile);
  }

  public static void deleteWorkProfile(String user)
  {
    userProfileMap.remove(user);
  }
}
