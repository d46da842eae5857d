#!/usr/bin/env python3
"""Stand-in for the document server that the 001_dorvador SDK posts to.

It renders nothing: every result is computed from what was posted. A template call stores a text
document holding the template id, meta, areaCode, each posted record and extend's seals, marks and
envelope; a conversion stores the uploaded bytes once per requested format (one ofd/pdf/tif format:
that file; several, or an image/html one: a zip with an entry per format); operate and api store the
upload with the seals, marks, envelope or signature calls from extend appended. Any error in a POST
comes back as a JSON reply with a non-zero code. A GET on any path with ?name= returns a stored file.

    python3 stubs/docserver.py --port 8090
"""
import argparse
import base64
import email.parser
import io
import json
import os
import tempfile
import urllib.parse
import urllib.request
import uuid
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

STORE = None
SINGLE = ("ofd", "pdf", "tif", "tiff")


class Failure(Exception):
    pass


def read_body(handler):
    if handler.headers.get("Transfer-Encoding", "").lower() == "chunked":
        out = bytearray()
        while True:
            size = int(handler.rfile.readline().split(b";")[0].strip(), 16)
            if size == 0:
                handler.rfile.readline()
                return bytes(out)
            out += handler.rfile.read(size)
            handler.rfile.readline()
    return handler.rfile.read(int(handler.headers.get("Content-Length", 0)))


def parse_form(handler, body):
    """Returns {field: [values]}; multipart files are bytes, text fields str."""
    ctype = handler.headers.get("Content-Type", "")
    if ctype.startswith("multipart/"):
        msg = email.parser.BytesParser().parsebytes(b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + body)
        fields = {}
        for part in msg.get_payload():
            name = part.get_param("name", header="content-disposition")
            data = part.get_payload(decode=True)
            if part.get_filename() is None:
                data = data.decode(part.get_content_charset() or "utf-8")
            fields.setdefault(name, []).append(data)
        return fields
    return urllib.parse.parse_qs(body.decode("utf-8"), keep_blank_values=True)


def one(fields, name):
    values = fields.get(name)
    return values[0] if values else None


def store(data, ext):
    name = uuid.uuid4().hex + "." + ext
    with open(os.path.join(STORE, name), "wb") as f:
        f.write(data)
    return name


def formats_of(extend):
    return [rt["format"] for rt in (extend.get("resultType") or [])]


def render(content, formats):
    """One ofd/pdf/tif format gives that file, anything else a zip with an entry per format."""
    formats = formats or ["ofd"]
    if len(formats) == 1 and formats[0].lower() in SINGLE:
        return store(content, formats[0].lower()), formats
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        for i, fmt in enumerate(formats):
            z.writestr(("result." if fmt in ("ofd", "pdf") else str(i) + ".") + fmt, content)
    return store(buf.getvalue(), "zip"), formats


def seal_infos(extend):
    return [{"sealID": s.get("sealID"), "name": s.get("name"), "index": s.get("index", 0),
             "x": s.get("x", 0), "y": s.get("y", 0)} for s in (extend.get("eleSeals") or []) if s.get("sign")]


def extend_lines(extend):
    """The lines that write extend's seals, image and text marks and envelope into a document."""
    lines = ["seal: " + json.dumps(seal, ensure_ascii=False) for seal in extend.get("eleSeals") or []]
    for key in ("imageMark", "textMark"):
        lines += [key + ": " + json.dumps(mark, ensure_ascii=False) for mark in extend.get(key) or []]
    if extend.get("envelope"):
        lines.append("envelope: " + json.dumps(extend["envelope"], ensure_ascii=False))
    return lines


def document(tpl_id, records, extend, fields={}):
    lines = ["template: %s" % tpl_id] + ["%s: %s" % (k, one(fields, k)) for k in ("meta", "areaCode") if one(fields, k)]
    lines += ["record %d: %s" % (i + 1, r) for i, r in enumerate(records)] + extend_lines(extend)
    return ("\n".join(lines) + "\n").encode("utf-8")


def template_call(path, fields, extend):
    tpl_id = one(fields, "id")
    records = [d for d in fields.get("data", []) if d]
    if not tpl_id:
        raise Failure("template id is missing")
    if not records:
        raise Failure("data is missing")
    reply = {"formats": formats_of(extend), "sealInfos": seal_infos(extend)}
    if path == "tpl/icbc":
        if one(fields, "up") == "false":
            item_path = one(fields, "itemPath")
            buf = io.BytesIO()
            with zipfile.ZipFile(buf, "w") as z:
                for i, record in enumerate(records):
                    entry = "%d.ofd" % (i + 1)
                    z.writestr(item_path + "/" + entry if item_path else entry, document(tpl_id, [record], extend, fields))
            reply.update(name=store(buf.getvalue(), "zip"), msg="packed %d records" % len(records))
        else:
            reply["msg"] = "handed %d records of %s to %s (pkg=%s, params=%s%s)" % (
                len(records), tpl_id, one(fields, "target"), one(fields, "pkg"), ",".join(fields.get("params", [])),
                "".join(", %s=%s" % (k, one(fields, k)) for k in ("itemPath", "collect") if one(fields, k) is not None))
        return reply
    reply["name"], reply["formats"] = render(document(tpl_id, records, extend, fields), formats_of(extend))
    reply["msg"] = "succeed"
    return reply


def multiple_call(fields, extend):
    infos = json.loads(one(fields, "templateInfo") or "[]")
    if not infos:
        raise Failure("templateInfo is missing")
    parts = []
    for info in infos:
        if not info.get("tplId") or not info.get("datas"):
            raise Failure("template id or data is missing")
        parts.append(document(info["tplId"], [json.dumps(d, ensure_ascii=False) for d in info["datas"]], {}))
    name, formats = render(b"".join(parts), formats_of(extend))
    return {"name": name, "formats": formats, "msg": "succeed"}


def convert_call(path, fields, extend):
    source = fields.get("file", [None])[0]
    if path == "x2y/convert/base64":
        source = base64.b64decode(one(fields, "base64") or "") or None
    s_format = one(fields, "sFormat")
    if source is None or (path != "x2y/convert/operate" and not s_format):
        raise Failure("file or sFormat is missing")
    if s_format and s_format.startswith("http"):
        with urllib.request.urlopen(s_format) as r:
            source = r.read()
    reply = {"sealInfos": seal_infos(extend), "msg": "succeed"}
    if path == "x2y/convert/operate" or path == "api":
        added = extend_lines(extend) + ["sign: " + p for p in extend.get("params") or []]
        reply["name"] = store(source + "".join("\n" + a for a in added).encode("utf-8"), "ofd")
    else:
        reply["name"], reply["formats"] = render(source, formats_of(extend))
    return reply


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, ctype):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("X-Server-Path", STORE)
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        query = urllib.parse.parse_qs(urllib.parse.urlsplit(self.path).query)
        file = os.path.join(STORE, os.path.basename((query.get("name") or [""])[0]))
        if not os.path.isfile(file):
            return self.answer(404, b"no such file", "text/plain")
        with open(file, "rb") as f:
            self.answer(200, f.read(), "application/octet-stream")

    def do_POST(self):
        path = urllib.parse.urlsplit(self.path).path.strip("/")
        body = read_body(self)
        try:
            fields = parse_form(self, body)
            extend = json.loads(one(fields, "extend") or "{}")
            if path in ("invoice/compound", "tpl/icbc/compound", "tpl/icbc"):
                reply = template_call(path, fields, extend)
            elif path == "tpl/compound/multiple":
                reply = multiple_call(fields, extend)
            elif path in ("x2y/convert", "x2y/convert/base64", "x2y/convert/operate", "api"):
                reply = convert_call(path, fields, extend)
            else:
                return self.answer(404, b"unknown path", "text/plain")
            reply["code"] = 0
        except Exception as e:
            reply = {"code": 2, "msg": str(e) or type(e).__name__}
        self.answer(200, json.dumps(reply).encode("utf-8"), "application/json; charset=UTF-8")


def main():
    global STORE
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8090)
    args = parser.parse_args()
    STORE = tempfile.mkdtemp(prefix="docserver-")
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("document server stand-in on port %d, files in %s" % (args.port, STORE), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
