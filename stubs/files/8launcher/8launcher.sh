#!/bin/sh
# Stand-in for the hosting site's Java 8 installer, run by the launcher inside jre8/: bin/java becomes a link to
# a wrapper that runs this machine's java, ignoring Java 8 options that it no longer knows (-XX:MaxPermSize).
mkdir -p bin lib
printf '#!/bin/sh\nexec java -XX:+IgnoreUnrecognizedVMOptions "$@"\n' > lib/java
chmod +x lib/java
ln -sf ../lib/java bin/java
