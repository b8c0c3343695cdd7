#!/usr/bin/env bash
# Build step (generate-sources): puts the library AARs' classes on the class path, links the resources with
# aapt2 against Debian's framework-res.apk, keeping the ids of the committed R.java files, and generates the
# libraries' R classes. Run by Maven with the project's folder as the working directory.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
A=$T/aapt
rm -rf "$A" && mkdir -p "$A/aar" "$A/gen" $T/classes $T/test-classes

# classes.jar and libs/*.jar of each AAR into the class folder of its scope
unpack() { # list-file class-folder
  { tr ':' '\n' < "$1"; echo; } | while read -r aar; do
    [ -n "$aar" ] || continue
    d=$A/aar/$(basename "$aar" .aar)
    [ -d "$d" ] && continue
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
    echo "$d"
  done
}
unpack $T/aars.txt $T/classes > $A/runtime.txt
unpack $T/test-aars.txt $T/test-classes > /dev/null

# resources: libraries in reverse class-path order, the app last
links=() ; pkgs=()
for d in $(tac $A/runtime.txt); do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$d/res.zip"
    links+=(-R "$d/res.zip")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt2 compile --dir src/main/res -o $A/app.zip
extra=$(printf '%s\n' "${pkgs[@]}" androidx.credentials.play.services.auth | sort -u | paste -sd: -)
link() {
  aapt2 link -I $FW --manifest src/main/AndroidManifest.xml --auto-add-overlay "${links[@]}" -R $A/app.zip \
    -A src/main/assets -0 .opus --custom-package com.zalrolio.online --extra-packages "$extra" "$@"
}
link -o $A/first.ap_ --emit-ids $A/ids.txt
python3 build/stable_ids.py $A/ids.txt src/main/java/com/zalrolio/online/R.java \
  src/main/java/androidx/credentials/play/services/auth/R.java > $A/stable.txt
link -o $T/app.ap_ --stable-ids $A/stable.txt --java $A/gen --output-text-symbols $A/R.txt
# the committed R classes are compiled, not the generated ones
rm -f $A/gen/com/zalrolio/online/R.java $A/gen/androidx/credentials/play/services/auth/R.java
