#!/usr/bin/env bash
# Starts the app as a phone would, on Robolectric, against the stand-in server: splash, sign-in with
# the given user, the module menu. Prints what is on each screen and the requests the server answered,
# and writes each screen's picture to target/start/.
# Usage: ./start.sh [USER PASSWORD [DATA_FILE]]   (defaults: worker1 Pass1word stubs/server/data.json)
set -uo pipefail
cd "$(dirname "$0")"
mkdir -p target/start
mvn -B -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.pictures=target/start "-Dstart.user=${1:-worker1}" "-Dstart.password=${2:-Pass1word}" "-Dstart.data=${3:-stubs/server/data.json}" \
  > target/start/run.log 2>&1
status=$?
grep -E '^(==|   |(GET|POST|PUT|DELETE) /)' target/start/run.log
grep -E 'Tests run:|FAIL|Exception' target/start/run.log | head -5
exit $status
