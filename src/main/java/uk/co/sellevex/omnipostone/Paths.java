/*
 * Builds absolute paths for the app's stored files and creates the folders on the way. Most paths
 * hang off Root, a per-customer Documents folder under the app's internal files directory, named
 * with the value from MainActivity.GetCustomerID. AppRoot resolves to that same folder. Web,
 * Attachments and APK sit outside it. Each call re-creates any missing folders, so callers need no
 * setup order, but a different customer ID moves every customer-scoped path.
 */
package uk.co.sellevex.omnipostone;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Paths {

    // Common parts
    public static String Root(Context myContext){
        File root = new File(myContext.getFilesDir() + "/OmniPost/");
        if(!root.exists()) root.mkdirs();

        String CustomerID = MainActivity.GetCustomerID(myContext);
        // Java joins a child that starts with "/" onto the parent, so an ID of "42" gives
        // <filesDir>/OmniPost/42/Documents. A null ID becomes the folder name "null" through
        // string concatenation.
        File source = new File(root, "/" + (CustomerID) + "/Documents/");
        // mkdirs creates both the ID and Documents levels. It returns false when they already
        // exist, which is ignored.
        source.mkdirs();
        return source.getAbsolutePath();
    }
    public static String Web(Context myContext){

        File myURLDirectory = new File(myContext.getFilesDir(), "/Web/");
        myURLDirectory.mkdirs();
        return myURLDirectory.getAbsolutePath();

    }

    public static String AppRoot(Context myContext) {
        // A child of "/" adds nothing, so this is the same folder as Root, and the mkdir does
        // nothing.
        File root = new File(Root(myContext), "/");
        root.mkdir();
        return root.getAbsolutePath();
    }
    public static String Database(Context myContext) {
        // Only the file name is built here. The database file itself is not created.
        File db = new File(AppRoot(myContext), "/database.sqlite");
        return db.getAbsolutePath();
    }

    public static String APK(Context myContext) {
        File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/");
        root.mkdir();
        root = new File(root.getAbsolutePath() + "/OmniCheck.apk");
        return root.getAbsolutePath();
    }


    public static String StaticList(Context myContext) {
        File sl = new File(AppRoot(myContext), "/StaticList.json");
        return sl.getAbsolutePath();
    }
    public static String ProjectInfo(Context myContext) {
        File sl = new File(AppRoot(myContext), "/ProjectInfo.info");
        return sl.getAbsolutePath();
    }

    public static String ScheduleInfo(Context myContext) {
        File sl = new File(AppRoot(myContext), "/ScheduleInfo.info");
        return sl.getAbsolutePath();
    }

    public static String SchedulePacket(Context myContext) {
        // SchedulePacket and Packet use Root rather than AppRoot, which is the same folder.
        File sl = new File(Root(myContext), "/Schedule.packet");
        return sl.getAbsolutePath();
    }

    public static String Packet(Context myContext) {
        File p = new File(Root(myContext), "/Packet.packet");
        return p.getAbsolutePath();
    }


    public static String Attachments(Context myContext) {
        // This folder is in the app's external files area. It is separate from Uploads, which is
        // also named attachments but sits inside the customer folder.
        File root = new File(myContext.getExternalFilesDir(null), "attachments/");
        if (!root.exists()) root.mkdirs();
        return root.getAbsolutePath();
    }

    public static String Transactions(Context myContext) {
        File transactions = new File(AppRoot(myContext), "/transactions/");
        // Plain mkdir is enough because the AppRoot call has already created the parent.
        transactions.mkdir();
        return transactions.getAbsolutePath();
    }

    public static String Downloads(Context myContext) {
        File downloads = new File(AppRoot(myContext), "/downloads/");
        downloads.mkdir();
        return downloads.getAbsolutePath();
    }

    public static String Uploads(Context myContext) {
        File uploads = new File(AppRoot(myContext), "/attachments/");
        uploads.mkdir();
        return uploads.getAbsolutePath();
    }

    public static String UploadWithID(Context myContext, String ID) {
        // The ID is used as the file name and no folder is created for it, so "a.jpg" gives
        // .../Documents/attachments/a.jpg.
        File attachment = new File(Uploads(myContext), ID);
        return attachment.getAbsolutePath();
    }
}
