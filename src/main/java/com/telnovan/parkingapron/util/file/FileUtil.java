/*
 * Deletes a file, or a directory tree depth-first, reporting only whether the named path itself
 * was removed.
 */
package com.telnovan.parkingapron.util.file;

import com.telnovan.parkingapron.util.logging.LogUtil;

import java.io.File;

public class FileUtil {
    /**
     * 删除单个文件或者递归删除文件夹
     */
    public static boolean deleteRecursive(String filePath) {
        boolean flag = false;
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                // A missing path returns false, as does any caught exception.
                return flag;
            }
            if (file.isFile()) {
                flag = file.delete();
            } else {
                String path = filePath;
                if (!filePath.endsWith(File.separator)) {
                    path = filePath + File.separator;
                }
                file = new File(path);
                if (file.exists() && !file.isDirectory()) {
                    return flag;
                }
                if (file.exists()) {
                    File[] files = file.listFiles();
                    // Children go first because File.delete fails on a non-empty directory; their
                    // results are ignored, so one child that cannot be deleted leaves the
                    // directory in place and the result false.
                    for (File innerFile : files) {
                        deleteRecursive(innerFile.getAbsolutePath());
                    }
                    flag = file.delete();
                }
            }
        } catch (Exception e) {
            LogUtil.logThrowable("E-删除文件失败：",e);
        }
        return flag;
    }
}
