/*
 * Implements a self-updater: it reads a base URL from base.txt, downloads the server's version
 * file, and compares the number after "=" on its first line with the local version.txt. If the
 * remote number is higher, it downloads updates.txt and then every file listed there. The methods
 * communicate only through static fields. Callers set link and dst before each downloadFile call,
 * and get_upgrade_file_list fills the parallel lists update_url and dst_lst that start_upgrade
 * then reads. The constructor must run first so that base_url is set.
 */
package urltofile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class URLToFile {
    /**
     * link and dst are the only inputs downloadFile reads, so every caller overwrites both before
     * calling it.
     */
    public static String link = "";
    public static String dst = "";  /* Filename to be saved of the downloaded file */

    public static String local_file = "";
    public static String version_local = "";
    public static String version_remote = "";
    public static String local_version_file = "version.txt";
    public static String remote_version_file = "version_remote.txt";

    public static String base_url = "";
    /**
     * fetch_versions fills this from index 0 with the lines after the first line of the remote
     * version file, up to 256 lines.
     */
    public static String enforcements[] = new String[256];

    /* Contains the list of files that need to be downloaded from server */
    public static ArrayList update_url = new ArrayList();
    /**
     * Parallel to update_url: entry i holds the absolute local File that update_url entry i is
     * saved to.
     */
    public static ArrayList dst_lst = new ArrayList();



    public URLToFile( ) {

        try {
            FileReader fileReader = new FileReader("base.txt");
            BufferedReader br =
                new BufferedReader(fileReader);

            // Only the first line of base.txt is used, trimmed. If the file is missing, the
            // exception is logged and base_url keeps its previous value.
            String base = br.readLine().trim();
            base_url = base;

            System.out.println("base_url=" + base_url);

            fileReader.close();
            br.close();
        }
        catch (FileNotFoundException ex) {
            Logger.getLogger(URLToFile.class.getName()).log(Level.SEVERE, null,
                ex);
        } catch (IOException ex) {
            Logger.getLogger(URLToFile.class.getName()).log(Level.SEVERE, null,
                ex);
       }
   }


    public static boolean downloadFile() {
        boolean ret = false;
        URL url = null;
        try {
            url = new URL( link );
            // Creating the connection object fetches nothing. The actual transfer happens in
            // copyURLToFile.
            url.openConnection();
        } catch (MalformedURLException ex) {
            Logger.getLogger(URLToFile.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        } catch (IOException ex) {
            Logger.getLogger(URLToFile.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        // The download goes to a temporary name first, so a failed transfer leaves the existing
        // file untouched. For example, dst "updates.txt" is fetched into "updates.txt_remote".
        String tmp = dst + "_remote";
        File destination = new File( tmp );
        try {
            FileUtils.copyURLToFile(url, destination);

        } catch (IOException ex) {
            Logger.getLogger(URLToFile.class.getName()).log(Level.SEVERE, null, ex);
            return ret;
        }
        File destination1 = new File( dst );
        String p = destination1.getAbsolutePath();


        /* If the destination directory is not available, then it needs to be created */
        File tmpDir = new File( p );
        // Taking the parent of the absolute path means a bare name such as "updates.txt" still has
        // a parent (the working directory) instead of null.
        File parent = new File( tmpDir.getParent() );
        if ( !parent.exists() )
            parent.mkdirs();


        /* IF the destination file exists, we need to delete it and recreate it */
        if( destination1.exists() )
            destination1.delete();

        // The temporary copy is moved into place only after any old file at dst has been deleted.
        destination.renameTo(destination1);
        ret = true;
        return ret;
    }


    public static boolean get_upgrade_file_list() {
        // Each non-blank line of updates.txt is a relative path. It is used both under base_url
        // for the download and under the working directory for the save.
        link = base_url + "/updates.txt";
        dst = "updates.txt";
        boolean ret = downloadFile();

        if( !ret )
            return ret;
        try {
            FileReader fileReader = new FileReader(dst);
            BufferedReader br =
                new BufferedReader(fileReader);

            String url = null;

            int i = 0;
            update_url.clear();
            dst_lst.clear();
            String dir = "";

            do {
                url = br.readLine();
                if( url != null) {
                    String u = url.trim();
                    if( u.length() == 0 )
                        continue;
                    File f = new File(u);
                    // For example, "lib/app.jar" is accepted, while "../x" is skipped because its
                    // canonical path leaves the working directory.
                    if( !isInsideBaseDir(f) ) {
                        Logger.getLogger(URLToFile.class.getName()).log(Level.WARNING,
                            "Skipping update entry outside base directory: " + u);
                        continue;
                    }
                    // The trimmed line is appended to base_url, so "lib/app.jar" becomes base_url
                    // + "/lib/app.jar".
                    update_url.add(base_url + "/" + u);

                    dst_lst.add(f.getAbsoluteFile() );

                    i++;
                }
              } while( url != null );

            fileReader.close();
            br.close();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(URLToFile.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        } catch (IOException ex) {
            Logger.getLogger(URLToFile.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }

        return true;

    }

    private static boolean isInsideBaseDir(File f) throws IOException {
        // The canonical working directory gets a trailing separator so that a sibling such as
        // /app2 does not match the prefix /app.
        String base = new File("").getAbsoluteFile().getCanonicalPath();
        if( !base.endsWith(File.separator) )
            base = base + File.separator;
        return f.getAbsoluteFile().getCanonicalPath().startsWith(base);
    }

    public static boolean start_upgrade() {
        boolean ret = true;
        int sz = update_url.size();
        int i = 0;
        // Downloads stop at the first failure. Files already replaced earlier in the loop stay
        // replaced.
        for(i = 0; i < sz; i++) {
            link = update_url.get(i).toString();
            dst = dst_lst.get(i).toString();
            ret = downloadFile();
            if( !ret )
                return ret;
        }

        return ret;
    }

    public static boolean fetch_versions() {
        boolean ret = true;

        link = base_url + "/version.txt";
        // The remote version is saved as version_remote.txt, so the local version.txt stays
        // available for comparison.
        dst = remote_version_file;
        local_file = "version.txt";
        ret = downloadFile();

        if( !ret )
            return ret;

        try {
            FileReader fileReader = new FileReader(local_version_file);
            BufferedReader br =
                new BufferedReader(fileReader);

            String ver = br.readLine().trim();
            System.out.println("Local file version====" + ver);
            // Expects a first line such as "version=3", where tmp[1] is "3".
            String tmp[] = ver.split("=");
            version_local = tmp[1];

            fileReader.close();
            br.close();
        }
        catch (FileNotFoundException ex) {
            Logger.getLogger(URLToFile.class.getName()).log(Level.SEVERE, null,
                ex);
        } catch (IOException ex) {
            Logger.getLogger(URLToFile.class.getName()).log(Level.SEVERE, null,
                ex);
        }


        try {
            FileReader fileReader = new FileReader(remote_version_file);
            BufferedReader br =
                                      new BufferedReader(fileReader);

            String ver = br.readLine().trim();
            String tmp[] = ver.split("=");
            version_remote = tmp[1];

            String retStr = null;
            int i = 0;
            // Every line after the version line is copied into enforcements in order.
            do {
                retStr = br.readLine();
                if( retStr == null )
                    break;
                enforcements[i] = retStr;
                i++;

            }
            while(retStr != null);

            fileReader.close();
            br.close();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(URLToFile.class.getName()).log(Level.SEVERE, null,
                ex);
        } catch (IOException ex) {
            Logger.getLogger(URLToFile.class.getName()).log(Level.SEVERE, null,
                ex);
        }

        return ret;
    }


    public static boolean check_if_upgradable() {
        if( !fetch_versions() )
            return false;
        // Both values are the text after "=". For example, local 3 and remote 4 make this return
        // true.
        int local_ver = Integer.parseInt(version_local);
        int rem_ver = Integer.parseInt(version_remote);

        if(rem_ver > local_ver)
            return true;
        else
            return false;
    }


    public static boolean doFullUpgrade() {
        if( !fetch_versions() )
            return false;
        int local_ver = Integer.parseInt(version_local);
        int rem_ver = Integer.parseInt(version_remote);

        // Only a strictly higher remote version triggers the upgrade. Equal versions take the else
        // branch.
        if( rem_ver > local_ver ) {
            // Because of short-circuiting, start_upgrade runs only if the file list was downloaded
            // and read successfully.
            if( !get_upgrade_file_list() || !start_upgrade() )
                return false;

        } else {
            System.out.println("Remote Version:" + rem_ver);
            System.out.println("Local Version: " + local_ver);
            System.out.println("Already Latest Version");
      }

        return true;
   }

    public static void main( String args[]) {
        // The constructor is called only to load base_url before the upgrade starts.
        new URLToFile( );
        URLToFile.doFullUpgrade();
    }
}
