#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that maven-dependency-plugin copied into
# target/aar, puts their classes on the class paths (test-scope ones on the test class path only),
# and makes R and target/resources.ap_ with Debian's aapt. Robolectric finds the manifest and the
# resources through com/android/tools/test_config.properties on the test class path.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-x"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=()
packages=()
for aar in "$t"/aar/*/*.aar; do
	scope=$(basename "$(dirname "$aar")")
	x="$t/aar-x/$(basename "$aar" .aar)"
	mkdir -p "$x"
	unzip -qo "$aar" -d "$x"
	classes="$t/classes"
	[ "$scope" = test ] && classes="$t/test-classes"
	[ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$classes"
	[ "$scope" = test ] && continue
	if [ -d "$x/res" ]; then
		# aapt v1 does not know aapt2's <id name="..."/> shorthand.
		find "$x/res" -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
		res+=(-S "$x/res")
	fi
	if [ -s "$x/R.txt" ]; then
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
	fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" \
	-J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
EOF
