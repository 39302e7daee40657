package com.elsalin.ime.ime.candidates
