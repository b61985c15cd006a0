/*
 * Checks how DownloadChecker classifies a profile's asset files in the directory that
 * FileCacheHelper reports. It compares the file on disk with the asset's declared size, and only
 * while external storage is mounted. isAllDownloaded over the profile's content needs every file
 * asset complete and ignores the text asset.
 */
package com.torrobex.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.util.DownloadChecker.DownloadState;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadCheckerTest {

    /**
     * Creates the directory if needed and writes the given number of zero bytes, replacing any
     * earlier file. The name is appended to dir with no separator added.
     */
    private static void write(String dir, String name, int size) throws Exception {
        new File(dir).mkdirs();
        FileOutputStream out = new FileOutputStream(dir + name);
        out.write(new byte[size]);
        out.close();
    }

    @Test
    public void checksFilesInTheOneCacheDirectory() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Storage is marked mounted first. The last check shows that removed storage makes even a
        // complete file count as not downloaded.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ADProfile profile = ADProfile.parse(new JSONObject("{'id':9,'format':'CARD_VIDEO_GENERAL',"
                + "'group_ids':['g1'],'assets':{"
                + "'VIDEO':{'type':'video','url':'http://h/v.mp4','file':'v9.mp4','size':10},"
                + "'IMAGE1':{'type':'image','url':'http://h/i.jpg','file':'i9.jpg','size':4},"
                + "'APP_NAME':{'type':'text','text':'Demo'}}}"));
        String dir = FileCacheHelper.getInstance(context).getCacheDir();
        ADProfile.Asset video = profile.getAsset(ADProfile.AssetType.VIDEO);

        // The video declares 10 bytes. With no file it is NOT_DOWNLOADED, with 3 bytes
        // PARTIAL_DOWNLOADED, and with 10 bytes DOWNLOADED.
        assertEquals(DownloadState.NOT_DOWNLOADED, DownloadChecker.getDownloadState(context, video));
        write(dir, "v9.mp4", 3);
        assertEquals(DownloadState.PARTIAL_DOWNLOADED, DownloadChecker.getDownloadState(context, video));
        write(dir, "v9.mp4", 10);
        assertEquals(DownloadState.DOWNLOADED, DownloadChecker.getDownloadState(context, video));

        // The 10-byte video is in place but the 4-byte image is not, so the content is not all
        // downloaded.
        assertFalse(DownloadChecker.isAllDownloaded(context, profile.getContent()));
        write(dir, "i9.jpg", 4);
        // the text asset has no file and does not count
        assertTrue(DownloadChecker.isAllDownloaded(context, profile.getContent()));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(DownloadState.NOT_DOWNLOADED, DownloadChecker.getDownloadState(context, video));
    }
}
