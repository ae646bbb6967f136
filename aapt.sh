#!/bin/bash
# Unpacks the AndroidX AARs (classes into target/classes) and makes R and target/resources.ap_ with Debian's aapt.
set -e
out=target/aar
rm -rf $out target/generated-sources/r
mkdir -p $out target/classes/com/android/tools target/generated-sources/r
res=()
pkgs=()
for aar in ${1//:/ }; do
    dir=$out/$(basename $aar .aar)
    unzip -qo $aar -d $dir
    [ -f $dir/classes.jar ] && unzip -qo $dir/classes.jar -d target/classes
    if [ -d $dir/res ]; then
        # aapt v1 reads no <id name="x"/>
        grep -rl '<id name=' $dir/res | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
        res+=(-S $dir/res)
        pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -1))
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages $(IFS=:; echo "${pkgs[*]}") \
    -J target/generated-sources/r -F target/resources.ap_
echo "android_resource_apk=$PWD/target/resources.ap_" > target/classes/com/android/tools/test_config.properties
