#!/usr/bin/env python3
"""Stand-in for a converter program that the process manager starts.

    converter.py [args ...] --name ID --port PORT

An XML-RPC server answering CheckConnected() and rpcx2y({x, y, z}): it copies the source file x to
the target y (no real format conversion; z, the extra args joined by "**", is ignored) and answers
{errcode, errmsg}, with a non-zero errcode when x does not exist.
"""
import argparse
import os
from xmlrpc.server import SimpleXMLRPCServer


def rpcx2y(cmd):
    source, target = cmd.get("x"), cmd.get("y")
    if not source or not os.path.exists(source):
        return {"errcode": 1, "errmsg": "source %s does not exist" % source}
    with open(source, "rb") as src, open(target, "wb") as dst:
        while True:
            block = src.read(65536)
            if not block:
                break
            dst.write(block)
    return {"errcode": 0, "errmsg": "copied to %s" % target}


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--name", required=True)
    parser.add_argument("--port", type=int, required=True)
    args, _ = parser.parse_known_args()
    server = SimpleXMLRPCServer(("127.0.0.1", args.port), logRequests=False)
    server.register_function(lambda: True, "CheckConnected")
    server.register_function(rpcx2y, "rpcx2y")
    server.serve_forever()


if __name__ == "__main__":
    main()
