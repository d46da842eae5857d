/*
 * Run states of a process, as returned by Slaver.state() from master.
 */
package com.dorvador.rpc;

/**
 * 计算节点运行状态
 */
public enum State {
    DEAD,
    STARTING,
    RUNNING,
    STOPPING,
    UNKNOWN
}
