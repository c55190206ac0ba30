"""Stand-in for Anthropic's Messages API, for local runs of the AIreview task. It is not the service.

Usage: python3 stubs/messages_api_stub.py PORT   (listens on 127.0.0.1:PORT, answers POST /v1/messages)

The reply's text is computed from the prompt: for each file in the git diff, its name and its counts
of added and removed lines. The token counts are the word counts of the prompt and of the reply.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


def summarize(prompt):
    files = []
    in_hunk = False
    for line in prompt.splitlines():
        if line.startswith("diff --git a/"):
            files.append([line.split(" b/", 1)[-1], 0, 0])
            in_hunk = False
        elif files and line.startswith("@@"):
            in_hunk = True
        elif files and in_hunk and line.startswith("+"):
            files[-1][1] += 1
        elif files and in_hunk and line.startswith("-"):
            files[-1][2] += 1
    return "\n".join(["# Review", ""] + [f"- `{name}`: {added} added, {removed} removed" for name, added, removed in files])


class Handler(BaseHTTPRequestHandler):
    def send_json(self, status, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("content-type", "application/json")
        self.send_header("content-length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, status, kind, message):
        self.send_json(status, {"type": "error", "error": {"type": kind, "message": message}})

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("content-length", 0)))
        if self.path != "/v1/messages":
            return self.error(404, "not_found_error", f"No route {self.path}")
        if not self.headers.get("x-api-key"):
            return self.error(401, "authentication_error", "x-api-key header is required")
        if not self.headers.get("anthropic-version"):
            return self.error(400, "invalid_request_error", "anthropic-version header is required")
        try:
            body = json.loads(raw)
        except ValueError:
            return self.error(400, "invalid_request_error", "body is not JSON")
        messages = body.get("messages") if isinstance(body, dict) else None
        if not isinstance(messages, list) or not messages or "model" not in body or "max_tokens" not in body:
            return self.error(400, "invalid_request_error", "model, max_tokens and messages are required")
        prompt = "\n".join(str(m.get("content", "")) for m in messages if isinstance(m, dict))
        text = summarize(prompt)
        self.send_json(200, {
            "id": "msg_stub",
            "type": "message",
            "role": "assistant",
            "model": body["model"],
            "content": [{"type": "text", "text": text}],
            "stop_reason": "end_turn",
            "stop_sequence": None,
            "usage": {"input_tokens": len(prompt.split()), "output_tokens": len(text.split())},
        })


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
