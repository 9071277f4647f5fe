#!/usr/bin/env bash
# Unpacks the support library's aar files, puts their classes on the compile path and makes R
# and the resource package with Debian's aapt.
# Arguments: aar folder, classes folder, R sources folder, resource package, framework-res.apk.
set -euo pipefail
aars=$1 classes=$2 rdir=$3 apk=$4 framework=$5
res=() packages=()
mkdir -p "$classes" "$rdir"
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  [ -f "$dir/classes.jar" ] && (cd "$classes" && jar xf "$dir/classes.jar")
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I "$framework" -J "$rdir" -F "$apk"
