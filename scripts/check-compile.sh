#!/usr/bin/env bash
# Developer aid: compiles ALL of src/main/java + stubs (ignoring the pom's exclude list) and prints javac's errors,
# so a missing name can be checked against every caller. Run `mvn -q -DskipTests compile` once before.
cd "$(dirname "$0")/.."
[ -f target/cp.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
out=$(mktemp -d)
find src/main/java stubs target/generated-sources/r -name '*.java' > "$out/files"
javac -nowarn -Xlint:none -Xmaxerrs 100000 -encoding UTF-8 --release 8 -proc:none -implicit:none -d "$out/classes" \
  -cp "target/classes:$(cat target/cp.txt)" -sourcepath scripts/no-sources @"$out/files" 2>&1 | grep -E '^(src|stubs|target)/.*error:' 
rm -rf "$out"
