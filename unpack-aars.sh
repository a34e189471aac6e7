#!/bin/sh
# Maven puts no AAR on a class path: each AAR's classes go into target/classes, with the R class of its
# package made from its R.txt, as Android's build would make it.
set -e
mkdir -p target/classes
for a in target/aars/*.aar; do
  d=target/aar-jars/$(basename $a .aar)
  mkdir -p $d
  (cd $d && jar xf ../../../$a classes.jar R.txt AndroidManifest.xml)
  (cd target/classes && jar xf ../../$d/classes.jar)
  [ -s $d/R.txt ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  awk -v p=$p 'BEGIN { print "package " p "; public final class R {" }
    $2 != t { if (t) print "}"; t = $2; print "public static final class " t " {" }
    { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); print "public static " $1 " " $3 " = " v ";" }
    END { print "}}" }' $d/R.txt > $d/R.java
  javac -nowarn -d target/classes $d/R.java
done
