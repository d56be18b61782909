#!/usr/bin/env bash
# Called by the Maven build (generate-sources). Each AAR's classes join the app's classes (the
# test-only ones the test classes), as an Android build dexes them together; aapt makes R and the
# resource table from src/main/res and the AARs' res/; gcc builds the libTortaza stand-in.
# Usage: build-android.sh <copied AARs> <target dir> <framework-res.apk>
set -euo pipefail
aars=$1 target=$2 framework=$3
res=() packages=()
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/native"
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    case $(basename "$dir") in
      *.monitor|*.espresso-*) classes=$target/test-classes ;;
      *) classes=$target/classes ;;
    esac
    (cd "$classes" && jar xf "$dir/classes.jar")
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -Wall -pthread -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$target/native/libTortaza.so" stubs/native/tortaza.c
