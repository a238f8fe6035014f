#!/usr/bin/env bash
# Does what Maven alone can't for this Android app: fetches the pinned AARs and jars below, puts their
# classes and the app's R classes (made by Debian's aapt from src/main/res and the AARs' res) into
# target/android-libs.jar, which pom.xml uses as one system-scoped jar, and leaves the resource apk
# that Robolectric reads in target/libs/resources.ap_. Run it before `mvn`.
set -euo pipefail
cd "$(dirname "$0")"
out=target/libs
# group version artifact...; ':jar' marks a plain jar, the others are AARs.
list='androidx.activity 1.10.1 activity activity-compose activity-ktx
androidx.annotation 1.4.1 annotation-experimental
androidx.annotation 1.9.1 annotation-jvm:jar
androidx.arch.core 2.2.0 core-common:jar core-runtime
androidx.autofill 1.0.0 autofill
androidx.collection 1.5.0 collection-jvm:jar collection-ktx:jar
androidx.compose.animation 1.8.2 animation-android animation-core-android
androidx.compose.foundation 1.8.2 foundation-android foundation-layout-android
androidx.compose.material 1.6.0 material-icons-core-android
androidx.compose.material 1.7.0 material-ripple-android
androidx.compose.material3 1.3.2 material3-android
androidx.compose.runtime 1.8.2 runtime-android runtime-saveable-android
androidx.compose.ui 1.8.2 ui-android ui-geometry-android ui-graphics-android ui-text-android ui-unit-android ui-util-android
androidx.concurrent 1.1.0 concurrent-futures:jar
androidx.core 1.16.0 core core-ktx
androidx.core 1.0.0 core-viewtree
androidx.customview 1.0.0 customview customview-poolingcontainer
androidx.databinding 8.8.2 viewbinding
androidx.emoji2 1.4.0 emoji2
androidx.fragment 1.1.0 fragment
androidx.graphics 1.0.1 graphics-path
androidx.interpolator 1.0.0 interpolator
androidx.lifecycle 2.8.7 lifecycle-common-java8:jar lifecycle-common-jvm:jar lifecycle-livedata lifecycle-livedata-core lifecycle-livedata-core-ktx lifecycle-process lifecycle-runtime-android lifecycle-runtime-compose-android lifecycle-runtime-ktx-android lifecycle-viewmodel-android lifecycle-viewmodel-ktx lifecycle-viewmodel-savedstate
androidx.loader 1.0.0 loader
androidx.profileinstaller 1.4.0 profileinstaller
androidx.savedstate 1.2.1 savedstate savedstate-ktx
androidx.startup 1.1.1 startup-runtime
androidx.test 1.8.0 monitor
androidx.tracing 1.2.0 tracing
androidx.versionedparcelable 1.1.1 versionedparcelable
androidx.viewpager 1.0.0 viewpager
com.google.android.gms 18.5.0 play-services-base
com.google.android.gms 18.4.0 play-services-basement
com.google.android.gms 19.2.0 play-services-maps
com.google.android.gms 18.2.0 play-services-tasks
com.google.guava 1.0 listenablefuture:jar
com.google.maps.android 6.6.0 maps-compose
com.google.maps.android 5.2.0 maps-ktx
org.jspecify 1.0.0 jspecify:jar'

if [ ! -d $out/deps ]; then
  mkdir -p $out
  deps=$(while read -r g v as; do for a in $as; do
    t=aar; [[ $a == *:jar ]] && t=jar
    echo "<dependency><groupId>$g</groupId><artifactId>${a%:jar}</artifactId><version>$v</version><type>$t</type>"
    echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done; done <<< "$list")
  cat > $out/pom.xml <<EOF
<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>libs</artifactId><version>1</version>
<packaging>pom</packaging><dependencies>$deps</dependencies></project>
EOF
  mvn -B -q -f $out/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
    -DoutputDirectory=deps.tmp
  mv $out/deps.tmp $out/deps
fi

rm -rf $out/aar $out/classes $out/gen && mkdir -p $out/aar $out/classes $out/gen
res=() pkgs=()
for f in $out/deps/*; do
  if [[ $f == *.aar ]]; then
    d=$out/aar/$(basename "$f" .aar)
    unzip -q "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out/classes
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
      # Debian's aapt (API 29) knows neither <id name=...> nor android:lStar (API 31).
      { grep -rlE '<id name=|android:lStar' "$d/res" || true; } | xargs -r sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d'
      res+=(-S "$d/res")
    fi
  else
    unzip -qo "$f" -d $out/classes
  fi
done
rm -rf $out/classes/META-INF/*.SF $out/classes/META-INF/*.RSA $out/classes/META-INF/versions

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $out/gen -F $out/resources.ap_
find $out/gen -name '*.java' -print0 | xargs -0 javac -nowarn -d $out/classes
jar cf target/android-libs.jar -C $out/classes .
