package org.dorrerio.main.testasset.main;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TestAssetProfile {
  private static Logger logger = LogManager.getLogger(TestAssetProfile.class); 
  private static HashMap<String, String> userProfileMap = new HashMap<>(); 
  private static String className = "TestAssetProfile";

  /**
   * Caches per user; once cached, the link is never reread, so later changes on disk go unseen
   * until setActiveWorkProfile overwrites the entry.
   */
  public static String getActiveWorkProfile(String userName) {
    if (userProfileMap.get(userName) == null) {
      try {
        String NS_WDIR = System.getProperty("NS_WDIR");
        if (NS_WDIR == null) {
          NS_WDIR = "/home/examplecorp/work";
        }
        // The default system user keeps its workspace under "admin"
        String workspaceUser = userName.equals("examplecorp") ? "admin" : userName;
        String userDirPath = NS_WDIR + "/workspace/" + workspaceUser + "/default";
        File userDir = new File(userDirPath);
        if (!userDir.exists()) {
          // Nothing is cached here, so the next call checks the directory again.
          return null;
        }

        // "default" is a symbolic link; its last path element names the active profile
        Path realPath = Files.readSymbolicLink(userDir.toPath());
        String[] links = realPath.toString().split("/");
        // A link target of "/w/workspace/admin/p1" gives "p1".
        setActiveWorkProfile(userName, links[links.length - 1]);
      } catch (IOException e) {
        // A failed read caches nothing, so null is returned.
        logger.error("Exception = {}", e);
      }
    }
    return userProfileMap.get(userName);
  }
  
  public static void setActiveWorkProfile(String userName, String profile) {
    userProfileMap.put(userName, profile);
  }

  public static void deleteWorkProfile(String profileName) {
    // the cache is keyed by user: forget every user whose active profile this was
    userProfileMap.values().removeIf(profileName::equals);
  }
}
