/*
 * Decides whether an ad's media files are in the local cache. It compares files under the
 * FileCacheHelper cache directory with the sizes the ad profile gives. getFileName and
 * getExpectedSize pick a name and a size per asset type. getDownloadState classifies one asset,
 * and isAllDownloaded and hasMissingAssetTypes walk an ad content's asset types, skipping text
 * assets.
 */
package com.torrobex.sdk.util;

import android.content.Context;

import com.torrobex.sdk.model.ADProfile;

import java.io.File;
import java.util.List;

public class DownloadChecker {

    public static enum DownloadState {
        NOT_DOWNLOADED,
        PARTIAL_DOWNLOADED,
        CORRUPTED,
        DOWNLOADED
    }

    /**
     * Only IMAGE assets, read as end-card info, and VIDEO assets carry a file name; any other type
     * gives null. The casts rely on each asset type matching its class.
     */
    private static String getFileName(ADProfile.Asset asset) {
        String filename = null;
        switch (asset.getType()) {
        case IMAGE:
            filename = ((ADProfile.EndCardInfo) asset).getFileName();
            break;
        case VIDEO:
            filename = ((ADProfile.VideoAsset) asset).getFileName();
            break;
        default:
            break;
        }
        return filename;
    }

    /**
     * Types other than IMAGE and VIDEO expect size 0.
     */
    private static long getExpectedSize(ADProfile.Asset asset) {
        long expectedSize = 0;
        switch (asset.getType()) {
        case IMAGE:
            expectedSize = ((ADProfile.EndCardInfo) asset).getFileSize();
            break;
        case VIDEO:
            expectedSize = ((ADProfile.VideoAsset) asset).getFileSize();
            break;
        default:
            break;
        }
        return expectedSize;
    }

    public static DownloadState getDownloadState(Context context, ADProfile.Asset asset) {
        if (!FileCacheHelper.isStorageAvailable()) {
            return DownloadState.NOT_DOWNLOADED;
        }
        // The cache directory string and the file name are joined with no separator, so the
        // directory string must already end with one.
        String filename = FileCacheHelper.getInstance(context).getCacheDir() + getFileName(asset);
        File file = new File(filename);
        if (file == null || !file.exists()) {
            return DownloadState.NOT_DOWNLOADED;
        } else if (file.length() != getExpectedSize(asset)) {
            return DownloadState.PARTIAL_DOWNLOADED;
        }
        return DownloadState.DOWNLOADED;
    }

    /**
     * Returns false at the first non-text asset that is not fully downloaded. Content with no
     * asset types gives true.
     */
    public static boolean isAllDownloaded(Context context, ADProfile.AdContent content) {
        for (ADProfile.AssetType type : content.getAssetTypes()) {
            ADProfile.Asset asset = content.getAsset(type);
            if (asset.getType() == ADProfile.Asset.AssetType.TEXT) {
                continue;
            }
            if (getDownloadState(context, asset) != DownloadState.DOWNLOADED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when some non-text asset's type is absent from assetTypes. For example, content
     * with VIDEO and IMAGE checked against [VIDEO] gives true at the IMAGE asset. Empty content
     * gives false.
     */
    public static boolean hasMissingAssetTypes(ADProfile.AdContent content,
            List<ADProfile.Asset.AssetType> assetTypes) {
        for (ADProfile.AssetType type : content.getAssetTypes()) {
            ADProfile.Asset asset = content.getAsset(type);
            if (asset.getType() == ADProfile.Asset.AssetType.TEXT) {
                continue;
            }
            boolean find = false;
            for (ADProfile.Asset.AssetType assetType : assetTypes) {
                if (asset.getType() == assetType) {
                    find = true;
                }
            }
            if (!find) {
                return true;
            }
        }
        return false;
    }

}
