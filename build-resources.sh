#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin) in generate-sources: unpacks the AARs that
# maven-dependency-plugin copied to target/aars, puts their classes into target/classes, and has
# Debian's aapt make R (com.igsaver.success and each library's package) and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
target=target
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
      unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package com.igsaver.success --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
