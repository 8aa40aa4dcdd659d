-- Debian's prosody as the XMPP server for OlisXmpp's tests and example, on 127.0.0.1:5322.
-- Start from the project's root, after `mvn test-compile`: prosody -F --config stubs/prosody.cfg.lua
run_as_root = true
data_path = "target/prosody"
pidfile = "prosody.pid" -- in data_path
log = { info = "target/prosody/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5322 }
s2s_ports = { }
-- Clients must use TLS: localhost.key and localhost.crt, made by the build (from this file's folder).
certificates = "../target/prosody"
allow_registration = true
authentication = "internal_hashed"
modules_enabled = { "roster", "saslauth", "tls", "disco", "register", "ping" }

VirtualHost "localhost"

Component "conference.localhost" "muc"
    muc_room_locking = false
