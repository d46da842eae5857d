#!/usr/bin/env python3
"""Stand-in for the XML-RPC process manager (the "master") that 002_rpc's Launcher starts.

    procmgr.py --name NAME --port PORT

It keeps a registry of programs and really starts, stops, restarts and removes their processes:
a process runs `path [registered args] [call args split on "**"] --name ID --port PORT` on a free
loopback port, and StartProcess answers once it listens. Calls are served on concurrent threads.
"""
import argparse
import itertools
import signal
import socket
import socketserver
import subprocess
import sys
import threading
import time
from xmlrpc.server import SimpleXMLRPCServer

LOCK = threading.RLock()
PROGRAMS = {}   # name -> {name, path, args, maxcount}
PROCESSES = {}  # id -> {name, args, port, popen}
IDS = itertools.count(1)


def free_port():
    with socket.socket() as s:
        s.bind(("127.0.0.1", 0))
        return s.getsockname()[1]


def split(args):
    return [a for a in (args or "").split("**") if a]


def program(name):
    if name not in PROGRAMS:
        raise ValueError("program %s is not registered" % name)
    return PROGRAMS[name]


def process(pid):
    if pid not in PROCESSES:
        raise ValueError("process %s does not exist" % pid)
    return PROCESSES[pid]


def running(p):
    return p["popen"] is not None and p["popen"].poll() is None


def launch(pid, p):
    prog = program(p["name"])
    cmd = [prog["path"]] + split(prog["args"]) + p["args"] + ["--name", pid, "--port", str(p["port"])]
    p["popen"] = subprocess.Popen(cmd)
    deadline = time.time() + 15
    while time.time() < deadline:
        if p["popen"].poll() is not None:
            raise RuntimeError("process %s exited with %s" % (pid, p["popen"].returncode))
        try:
            socket.create_connection(("127.0.0.1", p["port"]), 0.2).close()
            return p["popen"].pid
        except OSError:
            time.sleep(0.05)
    stop(p)
    raise RuntimeError("process %s does not listen on %d" % (pid, p["port"]))


def stop(p):
    if running(p):
        p["popen"].terminate()
        try:
            p["popen"].wait(5)
        except subprocess.TimeoutExpired:
            p["popen"].kill()
            p["popen"].wait()
    return True


def instances(name):
    return [pid for pid, p in PROCESSES.items() if p["name"] == name]


class Master:
    def RegisterProgram(self, info):
        with LOCK:
            PROGRAMS[info["name"]] = {"name": info["name"], "path": info["path"],
                                      "args": info.get("args", ""), "maxcount": int(info.get("maxcount", 100))}
        return True

    def UnregisterProgram(self, info):
        with LOCK:
            program(info["name"])
            self.RemoveAllProgramInstance(info["name"])
            del PROGRAMS[info["name"]]
        return True

    def UnregisterAllProgram(self):
        with LOCK:
            self.RemoveAllProcess()
            PROGRAMS.clear()
        return True

    def QueryProgramInfo(self, info):
        with LOCK:
            return dict(program(info["name"]))

    def StartProcess(self, info):
        with LOCK:
            prog = program(info["name"])
            if len(instances(prog["name"])) >= prog["maxcount"]:
                raise RuntimeError("%s already has %d instances" % (prog["name"], prog["maxcount"]))
            pid = "%s-%d" % (prog["name"], next(IDS))
            p = PROCESSES[pid] = {"name": prog["name"], "args": split(info.get("args")), "port": free_port(), "popen": None}
        try:
            os_pid = launch(pid, p)
        except Exception:
            with LOCK:
                del PROCESSES[pid]
            raise
        return {"id": pid, "rpc-server": self.QueryProcessRPCAddress(pid), "pid": os_pid}

    def RestartProcess(self, pid):
        p = process(pid)
        stop(p)
        return launch(pid, p)

    def StopProcess(self, pid):
        return stop(process(pid))

    def QueryProcessState(self, pid):
        return "RUNNING" if running(process(pid)) else "DEAD"

    def QueryProcessPid(self, pid):
        p = process(pid)
        return p["popen"].pid if running(p) else 0

    def RemoveProcess(self, pid):
        with LOCK:
            stop(process(pid))
            del PROCESSES[pid]
        return True

    def StopAllProgramInstance(self, info):
        for pid in instances(info["name"]):
            self.StopProcess(pid)
        return True

    def RestartAllProgramInstance(self, name):
        for pid in instances(name):
            self.RestartProcess(pid)
        return True

    def RemoveAllProgramInstance(self, name):
        for pid in instances(name):
            self.RemoveProcess(pid)
        return True

    def StopAllProcess(self):
        for p in list(PROCESSES.values()):
            stop(p)
        return True

    def ListAllProgramName(self):
        return list(PROGRAMS)

    def ListProgramInstanceID(self, name):
        return instances(name)

    def QueryProcessRPCAddress(self, pid):
        return "http://127.0.0.1:%d/RPC2" % process(pid)["port"]

    def RestartAllProcess(self):
        for pid in list(PROCESSES):
            self.RestartProcess(pid)
        return True

    def RemoveAllProcess(self):
        for pid in list(PROCESSES):
            self.RemoveProcess(pid)
        return True


class Server(socketserver.ThreadingMixIn, SimpleXMLRPCServer):
    pass


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--name", default="ProcMgr")
    parser.add_argument("--port", type=int, required=True)
    args = parser.parse_args()
    server = Server(("127.0.0.1", args.port), logRequests=False)
    master = Master()
    server.register_instance(master)
    server.register_introspection_functions()
    server.register_function(lambda: {"name": args.name, "methods": server.system_listMethods()},
                             "system.capabilities")

    def shutdown(reason):
        print("%s: shutdown (%s)" % (args.name, reason), flush=True)
        master.StopAllProcess()
        threading.Thread(target=server.shutdown).start()
        return True

    server.register_function(shutdown, "system.shutdown")
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print("%s listening on %d" % (args.name, args.port), flush=True)
    try:
        server.serve_forever()
    finally:
        master.StopAllProcess()
        server.server_close()  # waits for the handler threads, so system.shutdown gets its answer


if __name__ == "__main__":
    main()
