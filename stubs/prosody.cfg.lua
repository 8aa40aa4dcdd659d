-- Debian's prosody as the XMPP server for OlisXmpp's tests and example, on 127.0.0.1:5322.
-- Start from the project's root: mkdir -p target/prosody && prosody -F --config stubs/prosody.cfg.lua
run_as_root = true
data_path = "target/prosody"
pidfile = "prosody.pid" -- in data_path
log = { info = "target/prosody/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5322 }
s2s_ports = { }
c2s_require_encryption = false
allow_registration = true
authentication = "internal_hashed"
modules_enabled = { "roster", "saslauth", "disco", "register", "ping" }

VirtualHost "localhost"

Component "conference.localhost" "muc"
    muc_room_locking = false
