-- Prosody config for the app's XMPP server (Constants.XMPPConfig): XMPP_DIR is replaced by stubs/xmpp/start.
run_as_root = true
daemonize = false
pidfile = "XMPP_DIR/prosody.pid"
data_path = "XMPP_DIR/data"
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
http_ports = { }
https_ports = { }
modules_enabled = { "roster"; "saslauth"; "disco"; "private"; "vcard"; "register"; "offline"; "ping"; "time"; "version"; "posix"; "legacyauth" }
modules_disabled = { "s2s"; "tls"; "http" }
allow_registration = true
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
log = { info = "XMPP_DIR/prosody.log" }
VirtualHost "im.voiceblog.example"
Component "conference.im.voiceblog.example" "muc"
  muc_room_locking = false
