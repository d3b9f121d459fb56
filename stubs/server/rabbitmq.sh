#!/bin/bash
# Chat broker for LiveActivity and the stand-in server: Debian's rabbitmq-server, the real broker.
# Installs it when missing, starts it without systemd, waits until it is up, and creates the
# virtual host and user LiveActivity connects with. Repeatable on the same machine. Needs root.
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
# a fixed pid file, so that "wait" does not depend on the host name
export RABBITMQ_PID_FILE=/var/lib/rabbitmq/ci-rabbit.pid
VHOST=CHAT_VIRTUAL_HOST; USER_NAME=CHAT_USERNAME; PASSWORD=CHAT_PASSWORD

if ! command -v rabbitmq-server >/dev/null 2>&1; then
  apt-get update -qq
  # the package's own service start is refused by policy-rc.d here, which is harmless
  apt-get install -y -qq rabbitmq-server >/dev/null
fi

# a second -detached start would delete the running node's pid file: ping first
if ! rabbitmq-diagnostics -q ping >/dev/null 2>&1; then
  rm -f "$RABBITMQ_PID_FILE"
  rabbitmq-server -detached
  rabbitmqctl wait --timeout 120 "$RABBITMQ_PID_FILE" >/dev/null
fi
rabbitmqctl -q await_startup --timeout 60

rabbitmqctl -q add_vhost "$VHOST"
if rabbitmqctl -q list_users | cut -f1 | grep -qx "$USER_NAME"; then
  rabbitmqctl -q change_password "$USER_NAME" "$PASSWORD"
else
  rabbitmqctl -q add_user "$USER_NAME" "$PASSWORD"
fi
rabbitmqctl -q set_permissions -p "$VHOST" "$USER_NAME" '.*' '.*' '.*'
