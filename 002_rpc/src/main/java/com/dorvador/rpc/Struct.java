/*
 * Holds one process's record in package-private fields that are read through getters. args is kept
 * as one string joined by SPLIT and turned back into a list on read.
 */
package com.dorvador.rpc;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 计算节点信息
 */
public final class Struct {
    static final String SPLIT = "**";
    /**
     * The asterisks are escaped because split takes a regex, where * is a quantifier.
     */
    private static final String SPLIT_REG = "\\*\\*";

    String name; // 进程类型
    String path; // 进程启动路径
    String args; // 进程启动时命令行参数
    String id; // 进程唯一标识
    String server; // 网络地址
    int pid; // 当前运行的 PID
    int count; // 启动次数

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public List<String> getArgs() {
        // Null or empty args give an empty list. Otherwise "a**b" yields the fixed-size list [a,
        // b], and trailing empty parts are dropped, so "a**" yields [a].
        if (this.args == null || this.args.length() == 0) {
            return Collections.emptyList();
        }
        return Arrays.asList(args.split(SPLIT_REG));
    }

    public String getId() {
        return id;
    }

    public String getServer() {
        return server;
    }

    public int getPid() {
        return pid;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return "Struct{" +
                "name='" + name + '\'' +
                ", path='" + path + '\'' +
                ", args='" + args + '\'' +
                ", id='" + id + '\'' +
                ", server='" + server + '\'' +
                ", pid=" + pid +
                ", count=" + count +
                '}';
    }
}
