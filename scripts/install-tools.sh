#!/bin/bash
# Installs the outside tools that the pipeline's tool stand-ins in stubs/tools hand on to
# (Debian's bwa, samtools and bcftools), if they are missing. Needs root.
set -euo pipefail
if ! command -v bwa >/dev/null || ! command -v samtools >/dev/null || ! command -v bcftools >/dev/null; then
	export DEBIAN_FRONTEND=noninteractive
	apt-get update -q
	apt-get install -y -q bwa samtools bcftools
fi
