#!/usr/bin/env python3
"""Stand-in for the trip-planning server that the app talks to (Python 3 standard library only).

It serves the API contract that the app's handlers read (client/*Handler.java), from an in-memory
copy of data.json: Basic auth against the users in the data, a session cookie at sign-in, trips by
signed-in user, attendances, rounds, foursomes with scores, posted scores and pairings, albums,
pictures and photo upload, and a tournament results page computed from the stored scores.

    python3 stubs/server.py --port N [--data FILE]

Port 0 picks a free port; the port served on is printed on the first line. Binds to 127.0.0.1.
"""
import argparse
import base64
import email.parser
import email.policy
import html
import json
import os
import re
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
HOLES = 18


class Store:
    def __init__(self, data, base_dir):
        self.lock = threading.Lock()
        self.min_version = data.get("min_version", 1)
        self.users = data["users"]
        self.trips = {t["id"]: t for t in data["trips"]}
        self.attendances = {a["id"]: a for a in data["attendances"]}
        self.rounds = {r["id"]: r for r in data["rounds"]}
        self.tees = {t["id"]: t for t in data["tees"]}
        self.slots = {s["id"]: s for s in data["slots"]}
        self.participations = {p["id"]: p for p in data["participations"]}
        self.albums = {a["id"]: a for a in data["albums"]}
        self.pictures = {}
        for p in data["pictures"]:
            with open(os.path.join(base_dir, p["file"]), "rb") as f:
                self.pictures[p["id"]] = {"id": p["id"], "album_id": p["album_id"], "bytes": f.read()}
        self.sessions = {}

    def user_for(self, email_addr, password):
        for u in self.users:
            if u["email"] == email_addr and u["password"] == password:
                return u
        return None

    def role(self, user, trip):
        role = trip["roles"].get(str(user["id"]))
        if role is None and user["admin"]:
            role = "admin"
        return role

    def trip_json(self, user, trip):
        return {"id": trip["id"], "name": trip["name"], "arrival_on": trip["arrival_on"],
                "departure_on": trip["departure_on"], "is_active": trip["is_active"],
                "resort_name": trip["resort_name"], "role": self.role(user, trip),
                "package": trip["package"]}

    def visible_trip(self, user, trip_id):
        trip = self.trips.get(trip_id)
        return trip if trip is not None and self.role(user, trip) is not None else None

    def player_name(self, part):
        att = self.attendances.get(part["attendance_id"])
        if part["role"] == -1 or att is None:
            return "Open"
        name = " ".join(n for n in (att["first_name"], att["last_name"]) if n) or att["handle"]
        return "Blind (%s)" % name if part["role"] == 1 else name

    def round_trip(self, round_id):
        rnd = self.rounds.get(round_id)
        return rnd["trip_id"] if rnd else None

    def round_slots(self, round_id):
        return [s for s in sorted(self.slots.values(), key=lambda s: s["id"]) if s["round_id"] == round_id]

    def foursomes(self, round_id):
        groups = []
        for slot in self.round_slots(round_id):
            tee = self.tees[slot["tee_id"]]
            parts = []
            for pid in slot["participations"]:
                part = self.participations[pid]
                if part["role"] == -1:
                    continue
                parts.append({"id": pid, "name": self.player_name(part),
                              "course_handicap": part["course_handicap"], "usga_index": part["usga_index"],
                              "score_array_v2": part["scores"], "par": tee["par"],
                              "strokes": strokes(part["course_handicap"], tee["handicap"])})
            groups.append({"group": {"id": slot["id"], "last_hole_mobile": slot["last_hole_mobile"],
                                     "tee": {"id": tee["id"], "par": tee["par"], "yardage": tee["yardage"],
                                             "handicap": tee["handicap"]},
                                     "participations": parts}})
        return groups

    def pairing(self, round_id):
        slots = []
        for slot in self.round_slots(round_id):
            parts = []
            for pid in slot["participations"]:
                part = self.participations[pid]
                parts.append({"id": pid, "role": part["role"], "act_attendance_id": part["attendance_id"],
                              "name": self.player_name(part), "score_array": part["scores"]})
            slots.append({"id": slot["id"], "participations": parts})
        return {"pairing": {"round": {"id": round_id, "slots": slots}}}

    def results_html(self, trip):
        totals = {}
        for rnd in self.rounds.values():
            if rnd["trip_id"] != trip["id"]:
                continue
            for slot in self.round_slots(rnd["id"]):
                pars = self.tees[slot["tee_id"]]["par"]
                for pid in slot["participations"]:
                    part = self.participations[pid]
                    if part["role"] != 0:
                        continue
                    played = [(s, par) for s, par in zip(part["scores"], pars) if s]
                    total = totals.setdefault(self.player_name(part), [0, 0, 0])
                    total[0] += sum(s - par for s, par in played)
                    total[1] += len(played)
                    total[2] += sum(s for s, par in played)
        rows = sorted((t for t in totals.items() if t[1][1] > 0), key=lambda t: (t[1][0], t[0]))
        body = "".join("<tr><td>%d</td><td>%s</td><td>%d</td><td>%+d</td><td>%d</td></tr>"
                       % (i + 1, html.escape(name), total[1], total[0], total[2])
                       for i, (name, total) in enumerate(rows))
        return ("<html><head><title>%s results</title></head><body><h1>%s</h1><table><tr><th>Pos</th>"
                "<th>Player</th><th>Thru</th><th>To par</th><th>Strokes</th></tr>%s</table></body></html>"
                % (html.escape(trip["name"]), html.escape(trip["name"]), body))


def strokes(course_handicap, hole_handicaps):
    """Handicap strokes a player gets on each hole: one per 18 of handicap, plus one on the hardest holes."""
    full, extra = divmod(int(course_handicap), HOLES)
    return [full + (1 if h <= extra else 0) for h in hole_handicaps]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    store = None

    def log_message(self, fmt, *args):
        pass

    def send(self, status, body, content_type="application/json", headers=()):
        data = body if isinstance(body, bytes) else (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def basic_user(self):
        auth = self.headers.get("Authorization", "")
        if not auth.startswith("Basic "):
            return None
        try:
            email_addr, _, password = base64.b64decode(auth[6:]).decode().partition(":")
        except ValueError:
            return None
        return self.store.user_for(email_addr, password)

    def cookie_user(self):
        match = re.search(r"_session=([^;\s]+)", self.headers.get("Cookie", ""))
        return self.store.sessions.get(match.group(1)) if match else None

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length", 0)))

    def do_GET(self):
        url = urlsplit(self.path)
        path, query = url.path, parse_qs(url.query)
        store = self.store
        m = re.fullmatch(r"/pictures/(\d+)", path)
        if m:
            pic = store.pictures.get(int(m.group(1)))
            if pic is None:
                return self.send(404, b"", "text/plain")
            kind = "image/png" if pic["bytes"].startswith(b"\x89PNG") else "image/jpeg"
            return self.send(200, pic["bytes"], kind)
        m = re.fullmatch(r"/trips/(\d+)/scoreboard/tournaments", path)
        if m:
            user = self.cookie_user()
            trip = store.visible_trip(user, int(m.group(1))) if user else None
            if trip is None:
                return self.send(401, "<html><body>Please sign in</body></html>", "text/html")
            with store.lock:
                return self.send(200, store.results_html(trip), "text/html")
        user = self.basic_user()
        if path == "/api/user":
            if user is None:
                return self.send(401, {})
            token = secrets.token_hex(16)
            store.sessions[token] = user
            version = int(query.get("version", ["0"])[0] or 0)
            return self.send(200, {"user": {"id": user["id"], "email": user["email"],
                                            "need_upgrade": version < store.min_version,
                                            "admin": "admin" if user["admin"] else "user"}},
                             headers=[("Set-Cookie", "_session=%s; Path=/" % token)])
        if user is None:
            return self.send(401, b"", "text/plain")
        with store.lock:
            result = self.api_get(user, path)
        if result is None:
            return self.send(404, b"", "text/plain")
        return self.send(200, result)

    def api_get(self, user, path):
        store = self.store
        if path == "/api/trips":
            return [{"trip": store.trip_json(user, t)} for t in sorted(store.trips.values(), key=lambda t: t["id"])
                    if t["roles"].get(str(user["id"]))]
        m = re.fullmatch(r"/api/trips/(\d+)(?:/(attendances|rounds|albums))?", path)
        if m:
            trip = store.visible_trip(user, int(m.group(1)))
            if trip is None:
                return None
            if m.group(2) is None:
                return {"trip": store.trip_json(user, trip)}
            if m.group(2) == "attendances":
                return [{"attendance": {k: v for k, v in a.items() if k != "trip_id"}}
                        for a in store.attendances.values() if a["trip_id"] == trip["id"]]
            if m.group(2) == "rounds":
                return [{"round": {"id": r["id"], "title": r["title"], "subtitle": r["subtitle"]}}
                        for r in store.rounds.values() if r["trip_id"] == trip["id"]]
            return [{"album": {"id": a["id"], "album_name": a["album_name"]}}
                    for a in store.albums.values() if a["trip_id"] == trip["id"]]
        m = re.fullmatch(r"/api/(rounds/(\d+)/foursomes|pairings/(\d+))", path)
        if m:
            round_id = int(m.group(2) or m.group(3))
            if not store.visible_trip(user, store.round_trip(round_id)):
                return None
            return store.foursomes(round_id) if m.group(2) else store.pairing(round_id)
        m = re.fullmatch(r"/api/albums/(\d+)/pictures", path)
        if m:
            album = store.albums.get(int(m.group(1)))
            if album is None or not store.visible_trip(user, album["trip_id"]):
                return None
            host = "http://%s:%d" % self.server.server_address[:2]
            return [{"picture": {"id": p["id"], "display_url": "%s/pictures/%d" % (host, p["id"])}}
                    for p in sorted(store.pictures.values(), key=lambda p: p["id"]) if p["album_id"] == album["id"]]
        return None

    def do_POST(self):
        path = urlsplit(self.path).path
        body = self.body()
        user = self.basic_user()
        if user is None:
            return self.send(401, b"", "text/plain")
        with self.store.lock:
            status, result = self.api_post(user, path, body)
        return self.send(status, result)

    def api_post(self, user, path, body):
        store = self.store
        if path == "/api/holes":
            form = parse_qs(body.decode())
            try:
                hole = int(form["hole_number"][0])
                slot = store.slots[int(form["foursome_id"][0])]
                ids = [int(i) for i in form.get("participation_ids[]", [])]
                scores = [int(s) for s in form.get("scores[]", [])]
            except (KeyError, ValueError):
                return 400, {"error": "bad scores"}
            if not 1 <= hole <= HOLES or len(ids) != len(scores) or not store.visible_trip(
                    user, store.round_trip(slot["round_id"])):
                return 400, {"error": "bad scores"}
            for pid, score in zip(ids, scores):
                if pid in slot["participations"]:
                    store.participations[pid]["scores"][hole - 1] = score if score > 0 else None
            slot["last_hole_mobile"] = hole
            return 200, {"success": True}
        if path == "/api/pairings":
            try:
                rnd = json.loads(parse_qs(body.decode())["pairing_list"][0])["round"]
            except (KeyError, ValueError):
                return 400, {"error": "bad pairings"}
            if not store.visible_trip(user, store.round_trip(rnd.get("id"))):
                return 404, {"error": "no such round"}
            in_round = {pid for s in store.round_slots(rnd["id"]) for pid in s["participations"]}
            parts = rnd.get("participations", [])
            for p in parts if isinstance(parts, list) else [parts]:
                part = store.participations.get(p.get("id"))
                if part is None or p["id"] not in in_round:
                    continue
                part["role"] = int(p["role"])
                part["attendance_id"] = int(p["act_attendance_id"]) if part["role"] != -1 else 0
            return 200, {"success": True}
        m = re.fullmatch(r"/api/albums/(\d+)/pictures", path)
        if m:
            album = store.albums.get(int(m.group(1)))
            if album is None or not store.visible_trip(user, album["trip_id"]):
                return 404, {"error": "no such album"}
            message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
                b"Content-Type: " + self.headers.get("Content-Type", "").encode() + b"\r\n\r\n" + body)
            photo = next((part.get_payload(decode=True) for part in message.iter_parts()
                          if part.get_param("name", header="content-disposition") == "photo"), None)
            if not photo:
                return 400, {"error": "no photo"}
            pic_id = max(store.pictures, default=600) + 1
            store.pictures[pic_id] = {"id": pic_id, "album_id": album["id"], "bytes": photo}
            return 200, {"picture": {"id": pic_id}}
        return 404, {"error": "not found"}


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--data", default=os.path.join(HERE, "data.json"))
    args = parser.parse_args()
    with open(args.data) as f:
        data = json.load(f)
    Handler.store = Store(data, HERE)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
