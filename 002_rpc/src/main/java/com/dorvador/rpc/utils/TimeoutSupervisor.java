package com.dorvador.rpc.utils;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * 远程调用超时管理
 */
public class TimeoutSupervisor {
    /**
     * This maps a name to intervals sorted by byte size, with the last interval covering every
     * remaining size.
     */
    private static final ConcurrentHashMap<String, Space[]>TIME_INTERVAL = new ConcurrentHashMap<>();

    /**
     * 添加可设置超时时间的服务
     * @param name 方法名称
     * @param timeout 超时时间，单位分钟，类型为字符串，如 10K=5;50K=10;1M=15;30，表示图片 0 到 10K 超时时间为 5 分钟，10K 到 50K 超时时间 10 分钟，50K 到 1M 超时时间 15 分钟，其余为 30 分钟
     */
    public static void addTimeInterval(String name, String timeout) {
        // A null or blank setting leaves any existing entry unchanged. A number that cannot be
        // parsed throws NumberFormatException.
        if (timeout == null || "".equals(timeout.trim())) {
            return;
        }
        TIME_INTERVAL.put(name, timeout(timeout));
    }

    /**
     * 获取服务超时时间
     * @param name 方法名称
     * @param size 处理图片大小，单位 byte
     * @return 超时时间，单位毫秒
     */
    public static long maxWaitTime(String name, long size) {
        Space[]spaces = TIME_INTERVAL.get(name);
        int m = 15;
        if (spaces != null) {
            // A size matches the first interval with min <= size <= max, so a bound belongs to the
            // interval it ends and size 0 to the first one. A negative size uses the catch-all.
            // Example: with "10K=5;50K=10;1M=15;30", 20000 bytes falls in (10240, 51200], giving
            // 10 minutes (600000 ms).
            if (size >= 0) {
                for (Space s : spaces) {
                    if (s.min <= size && size <= s.max) {
                        m = s.time;
                        return TimeUnit.MINUTES.toMillis(m);
                    }
                }
                return TimeUnit.MINUTES.toMillis(m);
            } else {
                Space s = spaces[spaces.length - 1];
                m = s.time;
            }
        }
        return TimeUnit.MINUTES.toMillis(m);
    }

    /**
     * 获取服务超时时间
     * @param name 方法名称
     * @return 超时时间，单位毫秒
     */
    public static long maxWaitTime(String name) {
        Space[]spaces = TIME_INTERVAL.get(name);
        int m = 15;
        if (spaces != null) {
            m = spaces[spaces.length - 1].time;
        }
        return TimeUnit.MINUTES.toMillis(m);
    }

    /**
     * 通过时间字符串得到服务对应的超时时间
     * @param time 区间时间
     * @return 时间间隔及对应的超时时间
     */
    public static Space[]timeout(String time) {
        if (time == null) {
            return null;
        }
        // The last element is the catch-all minutes. Earlier elements without exactly one "=" are
        // skipped.
        String[]array = time.split(";");
        if (array.length == 0) {
            return null;
        }
        int size = array.length;
        // TreeMap sorts the bounds, so their order in the string does not matter, and a repeated
        // bound keeps its later value.
        Map<Long, Integer>map = new TreeMap<>();
        for (int i = 0; i < size - 1; i ++) {
            String vt = array[i];
            String[]vs = vt.split("=");
            if (vs.length == 2) {
                Long k = size(vs[0]);
                Integer v = Integer.valueOf(vs[1].trim());
                map.put(k, v);
            }
        }
        Space[]ss = new Space[map.size() + 1];
        long last = 0;
        int index = 0;
        for (Map.Entry<Long, Integer>en : map.entrySet()) {
            Long key = en.getKey();
            ss[index++] = new Space(last, key, en.getValue());
            last = key;
        }
        String max = array[size - 1].trim();
        Integer v = Integer.valueOf(max);
        // The catch-all covers every size above the last bound.
        ss[index++] = new Space(last, Long.MAX_VALUE, v);
        return ss;
    }

    /**
     * Suffixes are binary multiples, so "10K" gives 10240 and "1M" gives 1048576. A bare number is
     * read as bytes, and any other suffix gives 0.
     */
    private static long size(String size) {
        if (size == null) {
            return 0;
        }
        size = size.trim();
        char c = size.charAt(size.length() - 1);
        if (Character.isDigit(c)) {
            return Long.valueOf(size);
        }
        Long v = Long.valueOf(size.substring(0, size.length() - 1));
        if (c == 'K' || c == 'k') {
            return v * 1024;
        }
        else if (c == 'M' || c == 'm') {
            return v * 1024 * 1024;
        }
        else if (c == 'G' || c == 'g') {
            return v * 1024 * 1024 * 1024;
        }
        return 0;
    }

    /**
     * 图片大小和对应的超时时间
     */
    public static class Space {
        public final long min; // 最小大小，单位 byte
        public final long max; // 最大大小，单位 byte
        public final int time; // 超时时间，单位分钟

        public Space(long min, long max, int time) {
            this.min = min;
            this.max = max;
            this.time = time;
        }

        @Override
        public String toString() {
            return "(" + min + ", " + max + "]=" + time + "m ";
        }
    }
}
