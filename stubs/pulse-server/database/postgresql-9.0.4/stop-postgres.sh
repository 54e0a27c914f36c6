#!/bin/sh
# Stand-in for the stop script of the bundled PostgreSQL.
cd "$(dirname "$0")/.." && . ./setENV.sh && exec postgresql-9.0.4/bin/pg_ctl stop -w -m fast "$@"
