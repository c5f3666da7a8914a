#!/bin/bash
# One command: resolve+unpack the AARs of deps.xml, compile resources with aapt, then mvn test.
set -eo pipefail; trap 'echo "build.sh: failed at line $LINENO" >&2' ERR; cd "$(dirname "$0")"; T=$PWD/target; M="mvn -B -q"; DP=org.apache.maven.plugins:maven-dependency-plugin:3.8.1
rm -rf $T/libs $T/aar; mkdir -p $T/libs $T/aar
# 1. closure (POMs only: androidx POMs call many AARs "jar", so plain resolution fails); keep the highest version of each
$M -f deps.xml $DP:tree -DoutputFile=$T/tree.txt
sed '1d; s/^[-+|\\ ]*//' $T/tree.txt | awk -F: '{print $1":"$2" "$4}' | sort -k1,1 -k2,2V | awk '{v[$1]=$2} END{for(k in v) print k, v[k]}' | sort > $T/ga.txt
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>dl</artifactId><version>1</version><packaging>pom</packaging><dependencies>'
  while read ga v; do g=${ga%%:*} a=${ga#*:}
    grep -qE "^$ga-(android|jvm) " $T/ga.txt && continue   # KMP root: only metadata, the -android/-jvm one has the classes
    t=$(sed -n 's#.*<packaging>\(.*\)</packaging>.*#\1#p' ~/.m2/repository/${g//.//}/$a/$v/$a-$v.pom); case $t in pom) continue;; aar) ;; *) t=jar;; esac
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < $T/ga.txt; echo '</dependencies></project>'; } > $T/dl.xml
$M -f $T/dl.xml $DP:copy-dependencies -DoutputDirectory=$T/libs -Dmdep.prependGroupId=true
# 2. AAR -> classes.jar on the class path; res/ and package name for aapt
S=(); P=()
for f in $T/libs/*.aar; do n=$(basename $f .aar); d=$T/aar/$n; rm -rf $d; unzip -qo $f -d $d classes.jar 'res/*' AndroidManifest.xml R.txt 2>/dev/null || true
  if [ -f $d/classes.jar ]; then mv $d/classes.jar $T/libs/$n.jar; fi
  # aapt1 fixes: aapt2's <id name=.../> tag; android:lStar is API 31, newer than Debian's framework-res (API 29)
  if [ -d $d/res ]; then S+=(-S $d/res); grep -rl 'android:lStar' $d/res | xargs -r sed -i '/android:lStar/d' || true; grep -rl '<id name' $d/res | xargs -r sed -i -E 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' || true; fi
  if [ -s $d/R.txt ]; then P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)); fi
done
# 3. resources: ids of the app's hand-written R are fixed by res/values/public.xml; R classes of the libraries are generated
# the model is not committed: it comes from ../shared/data, and is stored uncompressed (-0) so its stream gives all its bytes at once
rm -rf $T/gen $T/res; mkdir -p $T/gen $T/res/raw; cp ../shared/data/face_detection_yunet_2023mar.onnx $T/res/raw/
aapt package -f --auto-add-overlay -0 onnx -M src/main/AndroidManifest.xml -S src/main/res -S $T/res "${S[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages $(IFS=:; echo "${P[*]}") -F $T/resources.ap_ -m -J $T/gen
rm -rf $T/gen/galvatix $T/rcls; javac -nowarn -d $T/rcls $(find $T/gen -name R.java) && jar cf $T/libs/z-library-R.jar -C $T/rcls .
# 4. every jar of target/libs as a system dependency of pom.xml's generated parent
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>libs</artifactId><version>1</version><packaging>pom</packaging><properties><libs>${project.basedir}/target/libs</libs></properties><dependencies>'
  for j in $T/libs/*.jar; do echo "<dependency><groupId>local</groupId><artifactId>$(basename $j .jar)</artifactId><version>1</version><scope>system</scope><systemPath>\${libs}/$(basename $j)</systemPath></dependency>"; done
  echo '</dependencies></project>'; } > $T/libs.xml
mvn -B test "$@"
