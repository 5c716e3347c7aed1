#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied (Maven puts no AAR on a class path) and makes R with
# Debian's aapt from src/main/res and the AARs' res/. Called by the pom in generate-sources with target/.
set -euo pipefail
target="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # aar dir, classes dir
  local aar="$1" out="$2" name
  name="$(basename "$aar" .aar)"
  rm -rf "$target/aar/$name"; mkdir -p "$target/aar/$name" "$out"
  unzip -qo "$aar" -d "$target/aar/$name"
  for jar in "$target/aar/$name/classes.jar" "$target/aar/$name"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$out" || [ $? -eq 11 ] # 11: an empty jar
  done
}

res_args=(); packages=()
for aar in "$target"/aars/*.aar; do
  unpack "$aar" "$target/classes"
  dir="$target/aar/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$target"/test-aars/*.aar; do
  [ -f "$aar" ] && unpack "$aar" "$target/test-classes"
done

mkdir -p "$target/generated-sources/r"
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$root/src/main/res" "${res_args[@]}" \
  --custom-package com.wellaria.tracker_lite --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
