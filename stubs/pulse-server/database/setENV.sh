#!/bin/sh
# Stand-in for the environment script of the bundled PostgreSQL; the installer sets the password while it starts the database.
export PGDATA="$(cd "$(dirname "$0")" && pwd)/postgresql-9.0.4/data"
export PGPORT=5432
export PGHOST=localhost
export PGUSER=postgres
export PGPASSWORD=password
