#!/bin/sh
# Stand-in back-end: makes keystore.jks (self-signed, SAN = every name of ../hosts) and truststore.jks.
cd "$(dirname "$0")" && rm -f keystore.jks truststore.jks backend.cer
SAN=$(awk '!/^#/{print "dns:"$2}' ../hosts | paste -sd, -)
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 36500 -dname CN=api.example -ext "SAN=$SAN" -keystore keystore.jks -storepass changeit -keypass changeit
keytool -exportcert -alias backend -keystore keystore.jks -storepass changeit -file backend.cer
keytool -importcert -noprompt -alias backend -file backend.cer -keystore truststore.jks -storepass changeit && rm backend.cer
