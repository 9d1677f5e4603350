#!/bin/bash
# Builds the war, unpacks Tomcat 9 (from Maven Central) under target/, deploys the war at /surveyor and runs Tomcat
# in the foreground from its base folder (servlets.Startup reads conf/server.xml relative to the working directory).
# Settings: PORT (default 8080), SKIP_BUILD=1 to reuse target/surveyor.war.
set -e
cd "$(dirname "$0")"
PORT=${PORT:-8080}
TOMCAT_VERSION=9.0.98
[ -n "$SKIP_BUILD" ] || mvn -B -q package -DskipTests
BASE=target/apache-tomcat-$TOMCAT_VERSION
if [ ! -d "$BASE" ]; then
  mvn -B -q dependency:unpack -Dartifact=org.apache.tomcat:tomcat:$TOMCAT_VERSION:tar.gz -DoutputDirectory=target -Dmdep.overWriteReleases=true
  rm -rf "$BASE"/webapps/{ROOT,docs,examples,host-manager,manager}
  chmod +x "$BASE"/bin/*.sh
fi
sed -i -E "0,/<Connector port=\"[0-9]+\" protocol=\"HTTP\/1.1\"/s//<Connector port=\"$PORT\" protocol=\"HTTP\/1.1\"/" "$BASE/conf/server.xml"
sed -i -E 's/<Server port="8005"/<Server port="-1"/' "$BASE/conf/server.xml"
# Deploy exploded at /surveyor. What the app writes under WEB-INF (internal DB, user.properties, users, roles, keys,
# datasources, modules, web.xml security switch, logging settings, holidays...) is kept across restarts: there only
# the code (lib, classes) and the shipped defaults (application.properties) are replaced.
# For a fresh install: rm -rf target/apache-tomcat-9.0.98/webapps/surveyor
APP="$BASE/webapps/surveyor"
NEW=target/surveyor-deploy
rm -rf "$NEW" "$BASE/webapps/surveyor.war"; mkdir -p "$NEW" "$APP/WEB-INF/classes"
(cd "$NEW" && jar xf ../surveyor.war)
for f in classes/log4j.properties classes/log-levels.properties classes/holidays/Holidays_surveyor.xml; do
  [ -f "$APP/WEB-INF/$f" ] && cp "$APP/WEB-INF/$f" "$NEW/WEB-INF/$f"
done
rm -rf "$APP/WEB-INF/lib" "$APP/WEB-INF/classes"
mv "$NEW/WEB-INF/lib" "$NEW/WEB-INF/classes" "$APP/WEB-INF/"
cp "$NEW/WEB-INF/application.properties" "$APP/WEB-INF/"
cp -r "$NEW/WEB-INF/bin" "$APP/WEB-INF/" && chmod +x "$APP/WEB-INF/bin/highcharts-export/phantomjs"
cp -rn "$NEW/WEB-INF/." "$APP/WEB-INF/"
rm -rf "$NEW/WEB-INF"
cp -r "$NEW/." "$APP/"
rm -rf "$NEW"
cd "$BASE"
exec bin/catalina.sh run
