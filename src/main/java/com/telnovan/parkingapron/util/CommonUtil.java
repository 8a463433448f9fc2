/*
 * Static helpers for byte frames and hex text: additive checksums, conversion between bytes and
 * hex, bit strings, and starting another installed app by package name.
 */
package com.telnovan.parkingapron.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.telnovan.parkingapron.util.logging.LogUtil;

public class CommonUtil {

    // 增加一位，带校验和的数据
    public static byte[] appendChecksum(byte[] value) {
        // Appends the low byte of the unsigned sum, e.g. {0x55, 0xAA, 0x01} sums to 256, so 0x00
        // is appended; the hex round trip returns that same byte.
        int size = value.length;
        // 1. 获取校验和
        String checksumHex = bytesToHex(computeChecksum(value, 1)); // 获取校验和
        byte check = (byte) (Integer.parseInt(checksumHex, 16) & 0xff);

        // 2. 合并为一条消息
        byte[] message = new byte[size + 1];
        for (int i = 0; i < size; i++) {
            message[i] = value[i];
        }
        message[size] = check;
        return message;
    }

    // 获取校验和：按无符号字节求和，取和的低 size 个字节，高位在前
    public static byte[] computeChecksum(byte[] input, int size) {
        byte[] output = new byte[size];
        long msgsum = 0;
        for (byte in : input) {
            long value = in;
            if (value < 0) {
                value += 256;
            }
            msgsum += value;
        }
        for (int i = 0; i < size; i++) {
            // Fills from the end: for a sum of 0x1234 and size 2, i = 0 stores 0x34 last and i = 1
            // stores 0x12 first; higher parts of the sum are cut off.
            output[size - i - 1] = (byte) ((msgsum >> (8 * i)) & 0xff);
        }
        return output;
    }

    // byte[]序列转为16进制字符串
    public static String bytesToHex(byte[] src) {
        String hexStr = "";
        for (byte b : src) {
            // Masking with 0xFF gives the unsigned value, e.g. {0x0A, 0xFF} becomes 0aff.
            String tmp= Integer.toHexString(b & 0xFF);
            if(tmp.length()==1) {
                hexStr+="0"+tmp;
            }else {
                hexStr+=tmp;
            }
        }
        return hexStr.trim();
    }

    // 16进制字符串转为byte[]序列
    public static byte[] hexToBytes(String value, int size) {
        // size counts hex characters, two per byte. Shorter input is left-padded with zeros, e.g.
        // abc with size 4 becomes 0abc and then {0x0A, 0xBC}; characters past size are ignored.
        byte[] array = new byte[size / 2];
        while (value.length() < size) {
            value = "0".concat(value);
        }
        String[] hex = new String[size / 2];
        for (int i = 0; i < size; i += 2) {
            hex[i / 2] = value.substring(i, i + 2);
        }
        for (int i = 0; i < hex.length; i++) {
            // A pair that does not parse gives -1, which is stored as the byte 0xFF.
            array[i] = (byte) parseHexSafe(hex[i]);
        }
        return array;
    }
    // 把 16 进制字符串转换为对应的数字，解析失败时返回 -1
    public static int parseHexSafe(String hex) {
        int result = -1;
        try {
            result = Integer.parseInt(hex, 16);
        } catch (Exception e) {
        }
        return result;
    }

    //byte转bit（二进制）
    public static String byteToBits(byte b) {
        return "" + ((b >> 7) & 0x1) + ((b >> 6) & 0x1)
                + ((b >> 5) & 0x1) + ((b >> 4) & 0x1)
                + ((b >> 3) & 0x1) + ((b >> 2) & 0x1)
                + ((b >> 1) & 0x1) + ((b >> 0) & 0x1);
    }

    /**
     * Returns 0 once the launch intent has been started, and 1 when the package has no launch
     * intent or starting it throws.
     */
    public static int launchApp(Context context, String packageName, PackageManager packageManager) {
        try {
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent == null) {
                LogUtil.debug("程序不存在："+packageName);
                return 1;
            } else {
                context.startActivity(intent);
                return 0;
            }
        } catch (Exception e) {
            LogUtil.logThrowable("打开程序错误：",e);
            return 1;
        }
    }

}
