# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, and
# Debian's aapt links their res/ with ours into target/res.apk and R classes.
set -e
t=target
rm -rf $t/x $t/gen
mkdir -p $t/x $t/gen $t/classes
res=
pk=
for a in $t/aar/*.aar; do
  d=$t/x/$(basename $a .aar)
  unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $t/classes
  [ ! -d $d/res ] || res="$res -S $d/res"
  pk="$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
# aapt 1 does not know the <id name=.../> shorthand.
grep -rl '<id name=' $t/x --include=*.xml | xargs -r sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g'
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  --extra-packages ${pk#:} -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/res.apk
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
