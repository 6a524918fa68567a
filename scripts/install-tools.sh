#!/bin/bash
# Installs the outside tools that the pipeline's tool stand-ins in stubs/tools hand on to
# (Debian's bwa, samtools and bcftools) and that sample/MakeSample.java runs (those, and bgzip and
# tabix of Debian's tabix), if they are missing. Needs root.
set -euo pipefail
if ! command -v bwa >/dev/null || ! command -v samtools >/dev/null || ! command -v bcftools >/dev/null \
	|| ! command -v tabix >/dev/null; then
	export DEBIAN_FRONTEND=noninteractive
	apt-get update -q
	apt-get install -y -q bwa samtools bcftools tabix
fi
