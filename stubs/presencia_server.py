#!/usr/bin/env python3
"""Serveur de remplacement (stand-in) du backend PRESENCIA pour les essais locaux.

Le vrai serveur n'est pas disponible ici : ce programme en tient lieu. Il est
fonctionnel (rien n'est figé : chaque réponse est calculée à partir de l'état),
garde tout son état en mémoire et part des données de presencia_data.json
(sites et agents ; appareils, pointages, anomalies, justificatifs et
notifications démarrent vides et disparaissent à l'arrêt).

Démarrage :  python3 stubs/presencia_server.py --port 8080
Base d'URL : http://127.0.0.1:8080/api/v1   (écoute sur 127.0.0.1 uniquement)
Options    : --port (8080 par défaut), --data (presencia_data.json à côté du script)
Bibliothèque standard Python 3.11 uniquement.
"""
import argparse
import base64
import binascii
import json
import os
import re
import sys
import threading
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

PREFIX = "/api/v1"
MOIS = ["Janvier", "Février", "Mars", "Avril", "Mai", "Juin", "Juillet", "Août",
        "Septembre", "Octobre", "Novembre", "Décembre"]
LOCK = threading.Lock()
STATE = {"sites": {}, "agents": {}, "devices": {}, "pointages": [], "anomalies": {},
         "justifications": [], "notifications": [], "seq": {}}


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


def next_id(prefix):
    n = STATE["seq"].get(prefix, 0) + 1
    STATE["seq"][prefix] = n
    return f"{prefix}-{n:04d}"


def text(body, key, required=True):
    value = body.get(key)
    if value is None or (isinstance(value, str) and not value.strip()):
        if required:
            raise ApiError(400, f"Le champ « {key} » est obligatoire.")
        return None
    if not isinstance(value, str):
        raise ApiError(400, f"Le champ « {key} » doit être une chaîne de caractères.")
    return value


def agent_or_404(agent_id):
    agent = STATE["agents"].get(agent_id)
    if agent is None:
        raise ApiError(404, "Agent introuvable.")
    return agent


def find_by_identifiant(identifiant):
    ident = identifiant.strip().lower()
    for agent in STATE["agents"].values():
        if ident in (agent["login"].strip().lower(), agent["matricule"].strip().lower()):
            return agent
    return None


def notify(agent_id, titre, message):
    STATE["notifications"].append({"id": next_id("NOT"), "agent_id": agent_id,
                                   "titre": titre, "message": message})


def punches(agent_id, prefix):
    """Pointages de l'agent dont la date commence par prefix, en ordre chronologique."""
    return [p for p in STATE["pointages"] if p["agent_id"] == agent_id and p["date"].startswith(prefix)]


def closed_seconds(items):
    """Somme des intervalles arrivée -> départ clos (même journée) ; renvoie aussi l'arrivée ouverte."""
    total, start, day = 0, None, None
    for p in items:
        if p["type"] == "ARRIVEE":
            if start is None or p["date"] != day:
                start, day = p["timestamp"], p["date"]
        elif start is not None and p["date"] == day:
            total += (p["timestamp"] - start) // 1000
            start = None
    return total, start


# ---------------------------------------------------------------- routes
def login(body, _):
    ident, password = text(body, "identifiant"), text(body, "password")
    agent = find_by_identifiant(ident)
    if agent is None or agent["mot_de_passe"] != password:
        raise ApiError(401, "Identifiant ou mot de passe incorrect.")
    site = STATE["sites"].get(agent["site_id"], {})
    return 200, {"doit_changer_mot_de_passe": bool(agent["doit_changer_mot_de_passe"]),
                 "agent": {"id": agent["id"], "nom_complet": agent["nom_complet"],
                           "service": agent["service"], "site": site.get("nom"),
                           "matricule": agent["matricule"]}}


def change_password(body, _):
    ident = text(body, "identifiant")
    old, new = text(body, "ancien_mot_de_passe"), text(body, "nouveau_mot_de_passe")
    agent = find_by_identifiant(ident)
    if agent is None or agent["mot_de_passe"] != old:
        raise ApiError(401, "Ancien mot de passe incorrect.")
    if len(new) < 6:
        raise ApiError(400, "Le nouveau mot de passe doit contenir au moins 6 caractères.")
    if new == old:
        raise ApiError(400, "Le nouveau mot de passe doit être différent de l'ancien.")
    agent["mot_de_passe"], agent["doit_changer_mot_de_passe"] = new, False
    return 200, {"message": "Mot de passe modifié avec succès."}


def enrol(body, _):
    matricule, token = text(body, "matricule"), text(body, "token")
    cle, uid = text(body, "cle_publique"), text(body, "device_uid")
    agent = next((a for a in STATE["agents"].values()
                  if a["matricule"].lower() == matricule.strip().lower()), None)
    if agent is None:
        raise ApiError(404, "Matricule inconnu.")
    if token.strip() != agent["token_activation"]:
        raise ApiError(403, "Jeton d'activation invalide.")
    if not cle.lstrip().startswith("-----BEGIN PUBLIC KEY-----"):
        raise ApiError(400, "Clé publique invalide (format PEM attendu).")
    STATE["devices"][uid] = {"device_uid": uid, "agent_id": agent["id"],
                             "cle_publique": cle, "statut": "EN_ATTENTE"}
    return 201, {"statut": "EN_ATTENTE", "device_uid": uid,
                 "agent": {"nom_complet": agent["nom_complet"]}}


def device_or_404(uid):
    device = STATE["devices"].get(uid)
    if device is None:
        raise ApiError(404, "Appareil inconnu.")
    return device


def enrol_status(_, uid):
    device = device_or_404(uid)
    agent = STATE["agents"][device["agent_id"]]
    info = {"nom_complet": agent["nom_complet"]}
    if device["statut"] == "ACTIF":
        info = {"id": agent["id"], **info}
    return 200, {"statut": device["statut"], "device_uid": uid, "agent": info}


def validate_enrol(_, uid):
    device = device_or_404(uid)
    device["statut"] = "ACTIF"
    notify(device["agent_id"], "Appareil validé", "Votre téléphone est enrôlé. Vous pouvez vous connecter.")
    return 200, {"statut": "ACTIF", "device_uid": uid}


def punch(body, _):
    agent = agent_or_404(text(body, "agent_id"))
    kind = (text(body, "type", required=False) or "").strip().upper()
    if kind not in ("ARRIVEE", "DEPART"):
        raise ApiError(400, "Type de pointage invalide (ARRIVEE ou DEPART attendu).")
    uid = text(body, "device_uid", required=False)
    device = STATE["devices"].get(uid) if uid else None
    if device is None or device["agent_id"] != agent["id"] or device["statut"] != "ACTIF":
        raise ApiError(403, "Appareil non enrôlé ou non validé par les RH.")
    bssid = (text(body, "bssid", required=False) or "").strip()
    ssid = text(body, "wifi_ssid", required=False)
    now = datetime.now()
    today = now.strftime("%Y-%m-%d")
    day = punches(agent["id"], today)
    en_poste = bool(day) and day[-1]["type"] == "ARRIVEE"
    if kind == "ARRIVEE" and en_poste:
        raise ApiError(409, "Vous êtes déjà en poste.")
    if kind == "DEPART" and not en_poste:
        raise ApiError(409, "Aucune arrivée enregistrée aujourd'hui.")
    site = STATE["sites"].get(agent["site_id"], {})
    wifi_ok = bool(bssid) and bssid.lower() == str(site.get("bssid", "")).strip().lower()
    retard_min = 0
    if kind == "ARRIVEE":
        h, m = (int(x) for x in site.get("heure_debut", "08:00").split(":"))
        debut = now.replace(hour=h, minute=m, second=0, microsecond=0)
        retard_min = max(0, int((now - debut).total_seconds() // 60))
    est_retard = retard_min >= 1
    raison = None
    if not wifi_ok:
        statut, motif = "ANOMALIE", "Wi-Fi non reconnu"
        raison = f"Réseau Wi-Fi non reconnu (BSSID {bssid or 'absent'})"
    elif est_retard:
        statut, motif = "RETARD", f"Retard de {retard_min} min"
    else:
        statut, motif = "VALIDE", "Arrivée à l'heure" if kind == "ARRIVEE" else "Départ enregistré"
    pid = next_id("PT")
    anomalie_id = None
    if statut != "VALIDE":
        anomalie_id = next_id("ANO")
        STATE["anomalies"][anomalie_id] = {"id": anomalie_id, "agent_id": agent["id"], "pointage_id": pid,
                                           "type": "WIFI_NON_RECONNU" if statut == "ANOMALIE" else "RETARD",
                                           "statut": "OUVERTE"}
        if statut == "RETARD":
            notify(agent["id"], "Retard enregistré",
                   f"Arrivée à {now:%H:%M} : retard de {retard_min} min. Vous pouvez le justifier.")
        else:
            notify(agent["id"], "Pointage en anomalie",
                   f"Votre pointage de {now:%H:%M} n'a pas été fait depuis le Wi-Fi du site. Merci de le justifier.")
    STATE["pointages"].append({
        "id": pid, "agent_id": agent["id"], "type": kind, "timestamp": int(now.timestamp() * 1000),
        "date": today, "heure": now.strftime("%H:%M"), "statut": statut, "score_confiance": 100 if wifi_ok else 40,
        "motif_court": motif, "raison_anomalie": raison, "anomalie_id": anomalie_id, "bssid": bssid or None,
        "wifi_ssid": ssid, "est_retard": est_retard, "device_uid": uid})
    return 201, {"type": kind, "statut": statut, "heure_serveur": now.strftime("%H:%M:%S"),
                 "date_serveur": today, "site_nom": site.get("nom"), "distance_metres": 0 if wifi_ok else -1,
                 "score_confiance": 100 if wifi_ok else 40, "agent_nom": agent["nom_complet"],
                 "agent_id": agent["id"], "bssid": bssid or None, "photo_url": None, "motif_court": motif,
                 "raison_anomalie": raison, "anomalie_id": anomalie_id, "est_retard": est_retard, "id": pid}


def day_status(_, agent_id):
    agent = agent_or_404(agent_id)
    now = datetime.now()
    today = now.strftime("%Y-%m-%d")
    day = punches(agent["id"], today)
    arrivals = [p for p in day if p["type"] == "ARRIVEE"]
    departs = [p for p in day if p["type"] == "DEPART"]
    total, open_start = closed_seconds(day)
    if open_start is not None:
        total += max(0, (int(now.timestamp() * 1000) - open_start) // 1000)
    last_arr = arrivals[-1]["timestamp"] if arrivals else 0
    depart_ts = departs[-1]["timestamp"] if departs and departs[-1]["timestamp"] > last_arr else 0
    return 200, {"est_en_poste": bool(day) and day[-1]["type"] == "ARRIVEE",
                 "arrivee_timestamp": arrivals[0]["timestamp"] if arrivals else 0,
                 "depart_timestamp": depart_ts, "duree_secondes": int(total),
                 "dernier_type": day[-1]["type"] if day else None, "date_jour": today}


def history(_, agent_id):
    agent = agent_or_404(agent_id)
    now = datetime.now()
    recent = [{"id": p["id"], "type": p["type"], "heure": p["heure"], "date": p["date"], "statut": p["statut"],
               "score_confiance": p["score_confiance"], "motif_court": p["motif_court"],
               "raison_anomalie": p["raison_anomalie"] or ""}
              for p in reversed(punches(agent["id"], ""))][:50]
    month = punches(agent["id"], now.strftime("%Y-%m"))
    arrivals = [p for p in month if p["type"] == "ARRIVEE"]
    seconds, _open = closed_seconds(month)
    on_time = sum(1 for p in arrivals if not p["est_retard"])
    return 200, {"historique_recent": recent, "synthese_mois": {
        "nom_mois": f"{MOIS[now.month - 1]} {now.year}",
        "jours_pointes": len({p["date"] for p in arrivals}),
        "heures_travaillees": round(seconds / 3600, 1),
        "taux_ponctualite": on_time * 100 // len(arrivals) if arrivals else 100,
        "anomalies_mois": sum(1 for p in month if p["statut"] != "VALIDE")}}


def justify(body, _):
    agent = agent_or_404(text(body, "agent_id"))
    type_j, motif = text(body, "type_justificatif"), text(body, "motif")
    anomalie_id = text(body, "anomalie_id", required=False)
    anomaly = None
    if anomalie_id:
        anomaly = STATE["anomalies"].get(anomalie_id.strip())
        if anomaly is None or anomaly["agent_id"] != agent["id"]:
            raise ApiError(404, "Anomalie introuvable.")
    piece = text(body, "piece_jointe_base64", required=False)
    size = 0
    if piece:
        raw = piece.split(",", 1)[1] if piece.startswith("data:") and "," in piece else piece
        try:
            size = len(base64.b64decode(re.sub(r"\s+", "", raw), validate=True))
        except (binascii.Error, ValueError):
            raise ApiError(400, "Pièce jointe invalide (base64 attendu).")
    jid = next_id("JUS")
    STATE["justifications"].append({
        "id": jid, "agent_id": agent["id"], "anomalie_id": anomaly["id"] if anomaly else None,
        "type_justificatif": type_j, "motif": motif, "nom_fichier": text(body, "nom_fichier", required=False),
        "taille_piece_jointe": size, "statut": "EN_ATTENTE", "date_depot": datetime.now().isoformat(timespec="seconds")})
    if anomaly:
        anomaly["statut"] = "JUSTIFIEE"
    notify(agent["id"], "Justificatif reçu", "Votre justificatif a été transmis au service RH.")
    return 201, {"id": jid, "statut": "EN_ATTENTE"}


def notifications(_, agent_id):
    agent = agent_or_404(agent_id)
    mine = [n for n in STATE["notifications"] if n["agent_id"] == agent["id"]]
    STATE["notifications"] = [n for n in STATE["notifications"] if n["agent_id"] != agent["id"]]
    return 200, {"notifications": [{"id": n["id"], "titre": n["titre"], "message": n["message"]} for n in mine]}


ROUTES = [
    ("POST", r"/auth/login", login),
    ("POST", r"/auth/change-password", change_password),
    ("POST", r"/enrolement", enrol),
    ("GET", r"/enrolement/statut/([^/]+)", enrol_status),
    ("POST", r"/rh/enrolements/([^/]+)/valider", validate_enrol),
    ("POST", r"/pointages", punch),
    ("GET", r"/pointages/statut-jour/([^/]+)", day_status),
    ("GET", r"/pointages/historique/([^/]+)", history),
    ("POST", r"/justifications", justify),
    ("GET", r"/notifications/([^/]+)", notifications),
]
ROUTES = [(m, re.compile(PREFIX + p + "/?"), h) for m, p, h in ROUTES]


class Handler(BaseHTTPRequestHandler):
    server_version = "PresenciaStub/1.0"

    def _send(self, status, payload):
        data = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def _dispatch(self, method):
        path = urlsplit(self.path).path
        try:
            for m, rx, handler in ROUTES:
                match = rx.fullmatch(path)
                if match and m == method:
                    body = {}
                    if method == "POST":
                        length = int(self.headers.get("Content-Length") or 0)
                        raw = self.rfile.read(length) if length > 0 else b""
                        try:
                            body = json.loads(raw.decode("utf-8")) if raw.strip() else {}
                        except (UnicodeDecodeError, json.JSONDecodeError):
                            raise ApiError(400, "Corps de requête JSON invalide.")
                        if not isinstance(body, dict):
                            raise ApiError(400, "Un objet JSON est attendu.")
                    arg = unquote(match.group(1)) if match.groups() else None
                    with LOCK:
                        status, payload = handler(body, arg)
                    return self._send(status, payload)
            raise ApiError(404, "Ressource introuvable")
        except ApiError as e:
            self._send(e.status, {"message": e.message})
        except Exception as e:  # filet de sécurité : jamais de trace HTML
            self.log_error("erreur interne : %r", e)
            self._send(500, {"message": "Erreur interne du serveur."})

    def do_GET(self):
        self._dispatch("GET")

    do_POST = do_PUT = do_PATCH = do_DELETE = lambda self: self._dispatch(self.command)

    def log_message(self, fmt, *args):
        sys.stderr.write(f"[{datetime.now():%H:%M:%S}] {self.address_string()} {fmt % args}\n")


def load(path):
    with open(path, encoding="utf-8") as f:
        seed = json.load(f)
    STATE["sites"] = {s["id"]: dict(s) for s in seed.get("sites", [])}
    STATE["agents"] = {a["id"]: dict(a) for a in seed.get("agents", [])}


def main():
    parser = argparse.ArgumentParser(description="Serveur de remplacement du backend PRESENCIA (local).")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)),
                                                       "presencia_data.json"))
    args = parser.parse_args()
    try:
        load(args.data)
    except (OSError, ValueError, KeyError) as e:
        sys.exit(f"Impossible de charger les données {args.data} : {e}")
    httpd = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"PRESENCIA (stand-in) : http://127.0.0.1:{args.port}{PREFIX} "
          f"— {len(STATE['agents'])} agents, {len(STATE['sites'])} sites", file=sys.stderr)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        httpd.server_close()


if __name__ == "__main__":
    main()
