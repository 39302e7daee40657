package com.elsalin.core.ime.enhancer
