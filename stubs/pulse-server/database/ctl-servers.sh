#!/bin/sh
# Stand-in for the control script of the bundled PostgreSQL: ctl-servers.sh start|stop|status.
cd "$(dirname "$0")" && . ./setENV.sh && exec postgresql-9.0.4/bin/pg_ctl "$@" -D "$PGDATA"
