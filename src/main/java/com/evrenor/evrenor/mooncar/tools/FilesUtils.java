/*
 * Checks that external storage is mounted before creating a folder. If it is not, it throws the
 * checked NoSdcardException, so callers must handle that case. Otherwise it hands the work to the
 * general FilesUtils.
 */
package com.evrenor.evrenor.mooncar.tools;

import android.os.Environment;

import java.io.File;

/**
 * 月球车的文件工具，目录创建交给 tools.FilesUtils，只多了没有SD卡时的异常
 */
public class FilesUtils {

    public File createSDDir(String dirName) throws NoSdcardException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new NoSdcardException();
        }
        // Fully qualified because this class has the same simple name.
        return new com.evrenor.evrenor.tools.FilesUtils().createSDDir(dirName);
    }

    // 外部存储未挂载
    public static class NoSdcardException extends Exception {
    }
}
