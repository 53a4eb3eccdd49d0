#!/usr/bin/env bash
# Starts what the service, the tools and the tests talk to, all on this machine:
#  - the real pcscd (Debian packages pcscd, vsmartcard-vpcd) with two stand-in chips:
#    the passport (stubs/card/passport.properties) on "Virtual PCD 00 00" (TCP 35963),
#    the eDL (stubs/card/edl.properties) on "Virtual PCD 00 01" (TCP 35964);
#  - the licence server stand-in on port 8091 (always refuses) and the notary stand-in on 8092;
#  - builds the CRT scanner stand-in library into ./CRT/libCrtPassportReader.so.
# It compiles the project and writes its classpath to target/classpath.txt. Run from anywhere;
# running it again restarts the stand-ins. Logs go to logs/.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p CRT logs
gcc -shared -fPIC -o CRT/libCrtPassportReader.so stubs/crt/CrtPassportReader.c
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"

pkill -f 'stubs/.*StandIn.java' || true
pgrep -x pcscd > /dev/null || { nohup pcscd --foreground > logs/pcscd.log 2>&1 & }
nohup java stubs/LicenceServerStandIn.java 8091 > logs/licence-stand-in.log 2>&1 &
nohup java -cp "$CP" stubs/NotaryServerStandIn.java 8092 > logs/notary-stand-in.log 2>&1 &
nohup java -cp "$CP" stubs/card/CardStandIn.java stubs/card/passport.properties 35963 > logs/card-passport.log 2>&1 &
nohup java -cp "$CP" stubs/card/CardStandIn.java stubs/card/edl.properties 35964 > logs/card-edl.log 2>&1 &

# Wait until both servers answer and both readers hold their card.
for i in $(seq 60); do
  if curl -s -o /dev/null localhost:8091 && curl -s -o /dev/null localhost:8092/api/servercheck \
     && grep -q "Card inserted" logs/card-passport.log && grep -q "Card inserted" logs/card-edl.log; then
    sleep 1; echo "Stand-ins are up."; exit 0
  fi
  sleep 1
done
echo "Stand-ins did not come up; see logs/." >&2
exit 1
