/*
 * Converts between dates and text with a caller-given pattern, creating a fresh SimpleDateFormat
 * per call.
 */
package kd.bos.kdtx.common.idemponent.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类; SimpleDateFormat 非线程安全, 每次新建
 */
public class DateUtils {

    private DateUtils() {
    }

    public static String formatDateToStr(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date formatStrToDate(String date, String pattern) throws ParseException {
        // A text that does not match the pattern raises the checked ParseException to the caller.
        return new SimpleDateFormat(pattern).parse(date);
    }
}
