#!/usr/bin/env bash
# Starts and stops a local single-node Cassandra 5.0.9 from the project's Maven classpath.
#   node/node.sh start [1|2]   node 1: 127.0.0.1, cluster TestCluster, JMX 7199
#   node/node.sh stop  [1|2]   node 2: 127.0.0.2, cluster TestCluster2, JMX 7200, passwords
#                              (cassandra/cassandra) and optional client TLS (truststore.jks)
#   node/node.sh test [maven arguments]   builds, starts the nodes, runs the tests, stops the nodes
# Data, logs and the process id live under target/node<N>/.
set -euo pipefail
cd "$(dirname "$0")/.."
action=${1:?start, stop or test}
if [ "$action" = test ]; then
  shift
  mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
  trap 'node/node.sh stop 1; node/node.sh stop 2' EXIT
  node/node.sh start 1
  node/node.sh start 2
  mvn -B test "$@"
  exit
fi
number=${2:-1}
case "$number" in
  1) address=127.0.0.1; cluster=TestCluster; jmx=7199 ;;
  2) address=127.0.0.2; cluster=TestCluster2; jmx=7200 ;;
  *) echo "node 1 or 2" >&2; exit 2 ;;
esac
dir=$(pwd)/target/node$number
pidfile=$dir/pid

answers() { (exec 3<>"/dev/tcp/$1/$2") 2>/dev/null; }

if [ "$action" = stop ]; then
  if [ -f "$pidfile" ]; then
    kill "$(cat "$pidfile")" 2>/dev/null || true
    while kill -0 "$(cat "$pidfile")" 2>/dev/null; do sleep 1; done
    rm -f "$pidfile"
  fi
  exit 0
fi

if [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; then
  echo "node $number already runs"; exit 0
fi
mkdir -p "$dir"
if [ ! -s target/classpath.txt ]; then
  mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
fi
sed -e "s#@CLUSTER@#$cluster#" -e "s#@DIR@#$dir#g" -e "s#@ADDRESS@#$address#g" node/cassandra.yaml > "$dir/cassandra.yaml"
extra=()
if [ "$number" = 2 ]; then
  if [ ! -f "$dir/keystore.jks" ]; then
    keytool -genkeypair -alias node -keyalg RSA -validity 3650 -dname "CN=$address" -ext "SAN=ip:$address" \
      -keystore "$dir/keystore.jks" -storetype JKS -storepass changeit -keypass changeit 2>/dev/null
    keytool -exportcert -alias node -keystore "$dir/keystore.jks" -storepass changeit -rfc -file "$dir/node.crt" >/dev/null 2>&1
    keytool -importcert -noprompt -alias node -file "$dir/node.crt" -keystore "$dir/truststore.jks" -storetype JKS -storepass changeit >/dev/null 2>&1
  fi
  cat >> "$dir/cassandra.yaml" <<YAML
authenticator: PasswordAuthenticator
client_encryption_options:
  enabled: true
  optional: true
  keystore: $dir/keystore.jks
  keystore_password: changeit
YAML
  extra=(-Dcassandra.superuser_setup_delay_ms=0)
fi
opens=$(sed -n 's#.*<cassandra.opens>\(.*\)</cassandra.opens>.*#\1#p' pom.xml)
java $opens -Xms1g -Xmx2g -Djdk.attach.allowAttachSelf=true \
  -Dcassandra.config="file://$dir/cassandra.yaml" -Dcassandra.storagedir="$dir" \
  -Dcassandra.jmx.local.port=$jmx -Dcassandra-foreground=yes "${extra[@]}" \
  -Dlogback.configurationFile="$(pwd)/node/logback.xml" \
  -cp "$(cat target/classpath.txt)" org.apache.cassandra.service.CassandraDaemon > "$dir/system.log" 2>&1 &
echo $! > "$pidfile"
for _ in $(seq 1 120); do
  if answers "$address" 9042 && answers 127.0.0.1 $jmx; then
    echo "node $number ($cluster) answers on $address:9042, JMX 127.0.0.1:$jmx"; exit 0
  fi
  if ! kill -0 "$(cat "$pidfile")" 2>/dev/null; then break; fi
  sleep 2
done
echo "node $number did not come up; the end of $dir/system.log:" >&2
tail -n 40 "$dir/system.log" >&2
exit 1
