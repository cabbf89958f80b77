#!/usr/bin/env bash
# Sets up a machine for the build, the tests and the stand-in for the KVAT API server
# (https://mobile-api.example), which can't be had: aapt and the framework resources, libfaketime
# for the alert tests, a hosts entry for mobile-api.example, and the stand-in's key and trust stores.
# Run as root; safe to run again.
set -euo pipefail
cd "$(dirname "$(readlink -f "${BASH_SOURCE[0]}")")"

missing=()
for p in aapt android-framework-res libfaketime; do
  dpkg-query -W -f='${Status}' "$p" 2>/dev/null | grep -q 'install ok installed' || missing+=("$p")
done
if ((${#missing[@]})); then
  export DEBIAN_FRONTEND=noninteractive
  apt-get install -y --no-install-recommends "${missing[@]}" \
    || { apt-get update && apt-get install -y --no-install-recommends "${missing[@]}"; }
fi

# A fixed path for the alert tests' fake clock, whatever the machine's architecture.
ln -sf "$(dpkg -L libfaketime | grep '/libfaketime\.so\.1$')" /usr/local/lib/libfaketime.so.1

grep -Eq '^[[:space:]]*127\.0\.0\.1[[:space:]](.*[[:space:]])?mobile-api\.example([[:space:]]|$)' /etc/hosts \
  || echo '127.0.0.1 mobile-api.example' >> /etc/hosts

cd api
if [ ! -f keystore.jks ]; then
  keytool -genkeypair -keystore keystore.jks -storetype JKS -storepass changeit -keypass changeit \
    -alias api -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=mobile-api.example -ext SAN=dns:mobile-api.example
fi
# (Re)made when missing or older than the key store.
if [ ! -f truststore.jks ] || [ keystore.jks -nt truststore.jks ]; then
  rm -f truststore.jks
  cer=$(mktemp)
  trap 'rm -f "$cer"' EXIT
  keytool -exportcert -keystore keystore.jks -storepass changeit -alias api -file "$cer"
  keytool -importcert -noprompt -keystore truststore.jks -storetype JKS -storepass changeit -alias api -file "$cer"
fi
