/*
 * Holds a fixed set of X.509 certificates as PEM text in string constants, with no behaviour of
 * its own. Each value is the concatenation of string literals, so each is a constant expression
 * with no shared mutable state and no required call order. The text layout differs between
 * constants. Most put a newline after every line; two leave the newline off the closing marker;
 * the last two place the markers and all body lines on a single line. Any code that reads these
 * values gets the characters exactly as written, so keep each layout as it stands when editing.
 */
package at.lanrotia.mobsig.library.tls;

/**
 * Acts only as a holder for certificate strings and cannot be instantiated or extended. The class
 * has no access modifier, so its public fields can be reached only from code in this package, even
 * though they are declared public. Every field is a public static final String set from a constant
 * expression. Java therefore inlines these values at each place that uses them, and classes that
 * refer to them must be rebuilt after a value changes.
 */
final class Certificate {

    /* a-sign-SSL-09 - issued by A-Trust-Root-09 */
    public static final String ASIGN_SSL_09 = "-----BEGIN CERTIFICATE-----\n" +
            "MIIGaTCCBFGgAwIBAgIEPgYpMzANBgkqhkiG9w0BAQsFADBYMQswCQYDVQQGEwJB\n" +
            "VDEVMBMGA1UECgwMQS1UcnVzdCBHbWJIMRgwFgYDVQQLDA9BLVRydXN0LVJvb3Qt\n" +
            "MDkxGDAWBgNVBAMMD0EtVHJ1c3QtUm9vdC0wOTAeFw0yMzAyMjMxMTU3NDlaFw0z\n" +
            "NjA3MTQwOTU3NDlaMFQxCzAJBgNVBAYTAkFUMRUwEwYDVQQKDAxBLVRydXN0IEdt\n" +
            "YkgxFjAUBgNVBAsMDWEtc2lnbi1TU0wtMDkxFjAUBgNVBAMMDWEtc2lnbi1TU0wt\n" +
            "MDkwggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAwggIKAoICAQCDcqBS4c5Y2FfILOj0\n" +
            "HnUxBK8Us3j2k11sWng3lhEckr6BBcJjdxiIOiOBWvkeB71++taWsBFi1yWzn+Zv\n" +
            "agj5798T3nq0s/n5GeLG6uVgmbYyp21Y2BbZlK1rIoQmM4+9tPYFKFuvCRsngEZ1\n" +
            "3y39+ct6suzsu8pwZIxnY45pzT9fvItAKNp0YGYrf7vgDbZamd21ySRn/5TRyZyC\n" +
            "dmWs8yv6MoU1hP8voKZGWJvENPeE0b3QGg3y4vc57HfQW/+o8EeTWImJ3z/SDG6b\n" +
            "9QyiLo1jCRt8SUPnEqxcnj66pwnlOb9OJ+uCbXglxqjKxdVtdF3aZ8X6mTG5f8LT\n" +
            "AJ8Yd/YBb+PCaLESlMXDc1A15i5qvyK2z7HlKC7Mc+Vg+dBUczs3/E8691Iy0/Qy\n" +
            "UatWedxEcmQQHrzleAQHkVIOzV8fIBOHwd8QTViXoyEfrOitVBiiaRCIrtIv/NZj\n" +
            "8jVLFfjSjPPy0qOVBysCeu1PO/vFo1GYF1EO5W2sLeJrOA/tKooiwhOFyeUAKRCT\n" +
            "ZVl1DxbGeMBg/lUCl0yeXjUNJ9sdfAVn1ACjMRBzv62oMnD7mfV9rGlvbWVCoMG2\n" +
            "MKdq1oZXOMt54mbY0L6FIR19YmxLDZ0pjlS1Wtqt8DCEr/AF0QLHM7JVF6T24DhP\n" +
            "LfXATUVpBh4pr8jH1bBnLt7cowIDAQABo4IBPTCCATkwJwYDVR0lBCAwHgYIKwYB\n" +
            "BQUHAwIGCCsGAQUFBwMJBggrBgEFBQcDATB0BggrBgEFBQcBAQRoMGYwJwYIKwYB\n" +
            "BQUHMAGGG2h0dHA6Ly9vY3NwLmEtdHJ1c3QuYXQvb2NzcDA7BggrBgEFBQcwAoYv\n" +
            "aHR0cDovL3d3dy5hLXRydXN0LmF0L2NlcnRzL2EtdHJ1c3Qtcm9vdC0wOS5jcnQw\n" +
            "EwYDVR0jBAwwCoAIQjs/lA//lNEwEQYDVR0OBAoECEx0qwP1ASNDMA4GA1UdDwEB\n" +
            "/wQEAwIBhjAPBgNVHRMBAf8EBTADAQH/MBMGA1UdIAQMMAowCAYGKigAEQISMDoG\n" +
            "A1UdHwQzMDEwL6AtoCuGKWh0dHA6Ly9jcmwuYS10cnVzdC5hdC9jcmwvQS1UcnVz\n" +
            "dC1Sb290LTA5MA0GCSqGSIb3DQEBCwUAA4ICAQBW2N3XHPRj1MWqGPQvfe0/2k5L\n" +
            "1AL4hagbfCMtbWnxQW5wmlj3QakWMuYCvWm6ZFalpw3RY52QYUeD+cqTGJ2L0/5E\n" +
            "XdK3BsLaGSPzE1usYJ9aBjhzmSH7V0diJ2Mr8hoACbRK6gSJxhj3uESMX7ni+CAW\n" +
            "Xz2ds5gGZAuS89FM2LyTn3KUSvxMgc0QxEnZ/BtW5LX1HFdPcEs35J7bWhKB5HPv\n" +
            "/eFxSivG6FTsxDlOMuTuWvRoxXp2CqY1rmpJgoBkGKvK5lwhddZg4e23rExvIbsq\n" +
            "CtnVLRR6eQMEUug3N3UrmAGkT5NCIsUpdYNqrDfejGYCXGUBTEMJvk2vl/WKsHrA\n" +
            "HXbd7zhLtw5NPFL9+s5qWwmDTLgMl4eHlbfXQLYzaBAYfgC3ejOvw2Ns4BSecx8i\n" +
            "6FG/YbWZ/444OlreXCp9kVB0z5s/FNaePW7GNuHtgcfrNzJRFU7Ceg4lKZ3z6pPN\n" +
            "goIOIefryZmBw0geWBHE1USf4z1035M5yNkG/ut1vGIUeU1A6pQ+ys9DnfOglret\n" +
            "f2Nm99I/jScN/i8gVbpdXDFSbWtzqJzO17KLp4gRuvxGYYch2f69QPa03GsHvf1F\n" +
            "QIMy+unXfKWGs0Upd5u8Uvz8p4Dnc9kRdmi9HpnqD7he+8lvV7fDTRtymGB/HuiB\n" +
            "/0dobWbCnnPaFXL7sQ==\n" +
            "-----END CERTIFICATE-----\n";

    /* a-sign-SSL-EV-09 - issued by A-Trust-Root-09 */
    public static final String ASIGN_SSL_EV_09 = "-----BEGIN CERTIFICATE-----\n" +
            "MIIGbzCCBFegAwIBAgIEH6alkDANBgkqhkiG9w0BAQsFADBYMQswCQYDVQQGEwJB\n" +
            "VDEVMBMGA1UECgwMQS1UcnVzdCBHbWJIMRgwFgYDVQQLDA9BLVRydXN0LVJvb3Qt\n" +
            "MDkxGDAWBgNVBAMMD0EtVHJ1c3QtUm9vdC0wOTAeFw0yMzAyMjExNjUyMDJaFw0z\n" +
            "NjA3MTQxNDUyMDJaMFoxCzAJBgNVBAYTAkFUMRUwEwYDVQQKDAxBLVRydXN0IEdt\n" +
            "YkgxGTAXBgNVBAsMEGEtc2lnbi1TU0wtRVYtMDkxGTAXBgNVBAMMEGEtc2lnbi1T\n" +
            "U0wtRVYtMDkwggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAwggIKAoICAQCabhTX5O1C\n" +
            "qJgj896EOTTDYzEv7aMjtJVn0KEPi2wwWLBaw/OHmssHipMrD6nnRCS9UKIhDoab\n" +
            "hph5jFBwUWeuwvIc3Prx7zotKjXr8UgJhkjIlAlNyeIv0WBt73/HlPqj1EThogfU\n" +
            "SgMB77ncQso5YsAJJCupSCo12ot45tDpifqKqLFmNnDN6j54pRNtSmQZdyoZvGee\n" +
            "2VC8RPcz4GUDd7yNNIYpHXr2oLI76MT8HaR7SagNqx5XtYJ3XyNrGXXpBj64dYAW\n" +
            "XSo5972lKt4tpyvHE6ogysYqzFBKwNtofLbd7NCDPogb8at+pYKX3+wTGak3gudT\n" +
            "mdaLjT2LX1TVJmYKmc1puwaOVfVegaLVDFUZVu3Jc5GzUXqt4w45tFp7a1EPmO/+\n" +
            "96vOED2oa9TRcmQhd6rSKYinj2IV8h7Iz+9G/5HYr4svBham3Idt3qr6F8HmMB6I\n" +
            "bqTBkWZtbwi5LjEkQ7sbGxlf+mO4tLihvzMdcfF1CMbDing9mc2TeTiAJ20KSMaM\n" +
            "eA/jchrYFsgjEYGgIYCmsk9Pnre3i7Rg0bjDyK6PulxsKBo7WnS4roQXkZXG8p5X\n" +
            "e0nFbvfHCPvasJ9+eP3cWIHdLpcHDI638a/23dN2SLldn/7UGf6OtdJtV4qAjtWK\n" +
            "sVX/QUXF7xRebhkXYXdkCrlxCmYltHkP6QIDAQABo4IBPTCCATkwJwYDVR0lBCAw\n" +
            "HgYIKwYBBQUHAwIGCCsGAQUFBwMJBggrBgEFBQcDATB0BggrBgEFBQcBAQRoMGYw\n" +
            "JwYIKwYBBQUHMAGGG2h0dHA6Ly9vY3NwLmEtdHJ1c3QuYXQvb2NzcDA7BggrBgEF\n" +
            "BQcwAoYvaHR0cDovL3d3dy5hLXRydXN0LmF0L2NlcnRzL2EtdHJ1c3Qtcm9vdC0w\n" +
            "OS5jcnQwEwYDVR0jBAwwCoAIQjs/lA//lNEwEQYDVR0OBAoECEQgIoFyEYqXMA4G\n" +
            "A1UdDwEB/wQEAwIBhjAPBgNVHRMBAf8EBTADAQH/MBMGA1UdIAQMMAowCAYGKigA\n" +
            "EQIWMDoGA1UdHwQzMDEwL6AtoCuGKWh0dHA6Ly9jcmwuYS10cnVzdC5hdC9jcmwv\n" +
            "QS1UcnVzdC1Sb290LTA5MA0GCSqGSIb3DQEBCwUAA4ICAQC9OjBOR7DSACQVnjpX\n" +
            "ByMp8lZl96rxnuimGRZcDnDioBMCjK2CluoZcx0pPyVWaV213h3YaSp1/6pCo9PC\n" +
            "B3gGmOBOO3BkSNXxzW3Nr3xQ6XuY/tB9zfeEjLex93bBThniSihrRTEGwkI0lPpw\n" +
            "iBOmBceqGOfE8VfE2xjOoQqkj+eu1VVmrubyGflOsuJ2MK+fDPD6Mh5c6jeeO84o\n" +
            "aY7dMm0mK9PUpNuwFOd+RWGaGBKtq5mRSB1TWvOjywpT0AuGpcha8+jyjwLwtoU5\n" +
            "c0KEbLqs5s1jq+NOAVftx88Q7/2WyXi4Ehx3s09g/FLPk2P7P9NNbEw+LXk2va0b\n" +
            "YIIVPpu5SCZgjaTCg6G/1ykLtlL4YDg+TnRfwd0wp0TP1e22ne6ryDVGFYncKyWX\n" +
            "k7UiO2vtgTnnmBDI1jQ5HedmfQV9r86/CrXCSYTLJaqu9wsgzfaYTbbKwt6Hg4n/\n" +
            "iODrSHwmtlVLRjBJJCQACX7e2ohemEPwVyaq+8cReTY5E57mdmwihGH3FRyGN8qR\n" +
            "h9mUl65IzIslZNrNH3B0FC/HzcQ3V99O/TCqus1dxTsB20rpoS1JGJ4UWqqX/5QV\n" +
            "lPpl2sCBFH/5BLjRxd2fweQIZhmS3d38BM/cWg4YEUEBc71Lpw1fGbsTpCQ5cf9J\n" +
            "MkoDhV3RQ7LH4EbY8pnaHGf7DQ==\n" +
            "-----END CERTIFICATE-----\n";

    /* A-Trust-Root-09 */
    public static final String LANROTIA_ROOT_09 = "-----BEGIN CERTIFICATE-----\n" +
            "MIIFZDCCA0ygAwIBAgIEdp251TANBgkqhkiG9w0BAQsFADBYMQswCQYDVQQGEwJB\n" +
            "VDEVMBMGA1UECgwMQS1UcnVzdCBHbWJIMRgwFgYDVQQLDA9BLVRydXN0LVJvb3Qt\n" +
            "MDkxGDAWBgNVBAMMD0EtVHJ1c3QtUm9vdC0wOTAeFw0yMzAyMjExNDIyNDhaFw0z\n" +
            "NjA3MTQxMjIyNDhaMFgxCzAJBgNVBAYTAkFUMRUwEwYDVQQKDAxBLVRydXN0IEdt\n" +
            "YkgxGDAWBgNVBAsMD0EtVHJ1c3QtUm9vdC0wOTEYMBYGA1UEAwwPQS1UcnVzdC1S\n" +
            "b290LTA5MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAvi76A1mvr8GO\n" +
            "UveGf6K9ChNo3PRwnHr7tF0RXUgLQMbRggSCxiDhuxBteMIkGB0F2aFwTa3JbjgA\n" +
            "kA1RSCum1AhfvHytkoP0TXD5TaqA4b9bhpuShsyKuSjgMRFxr89IHhY4+gn4O4CD\n" +
            "+9bGguF3kYXgCkz8Pw1kdekc6PvwGCmfNgq8INOylkaPD+THmnhQDV8mbRlkFCHw\n" +
            "9n6ajuyvPnOmGSUU5dJVzFkOPIcHr08HBSmf0PEqwsCWYuYx3fpTALYiJtC1pbzs\n" +
            "6OCBzGDd/bDGaAPq2xFBLmKBP8nWIQOI1n0FquXMlD2ucilafRJ0H5i6UCN3EsaD\n" +
            "Fe96OBFyYst+NDBDEPcMeXRUM6hWxVosvJ4vvON9YIPGZX2uAHu7trd1c6LpqetW\n" +
            "vLFE6o19ZImioMblxfH3p0DxGnnphI8uc794kCcKLPw3xVx/LPfyQ/QF478Gd6y1\n" +
            "QQVIbTpEFmdOfDICspQP8NgyifQDrG9jFcwhfs3cRi+Cti0lr5dNnzYf1JH6wmW2\n" +
            "4hv/IKTeIs9eQdG8FNc81XpQE7z6bmdaEwrc9HzzWgB9h8F2NiwIzbtVyILSHdZL\n" +
            "kX6/N/NP4qDlsReD71REqqwNHADmFIq2CQMcYsyrLT5v8ewIzf6Om4vGVi+vMsM5\n" +
            "M11S/xwalBfu3PWkIQMLn+aS/GxY+MsCAwEAAaM2MDQwEQYDVR0OBAoECEI7P5QP\n" +
            "/5TRMA4GA1UdDwEB/wQEAwIBhjAPBgNVHRMBAf8EBTADAQH/MA0GCSqGSIb3DQEB\n" +
            "CwUAA4ICAQAcN0cmoA5zxp06sfmUN+lF6YipZ2oTkWpUwpz3dNmXZK7mB4kwUQRV\n" +
            "w/HPfYylOs8SjVbQf+Gv7j7kcklND4Pdka5ZlqNPgQcDtTPfsEB9y2+3ajsIy83w\n" +
            "q1U8nqqLD55Rsk9Iiw2hLfUrSHQvogwCuOKOJxCUSS12QEBJFvCSZtq/cGFnx+3g\n" +
            "c56ZsuxVU328Og/9RKOQ/PyNMQ0WV4i/Yi0J1gxFhrjb8ZHrcZj63y8yjaVsGd7V\n" +
            "RvuAXHdSqX8hQ+n8Zl2F+bDmQcRvCDb1aG3qo0hZk3Fh8lRCrQFjVddCHduXQ5kW\n" +
            "ceFVeflLQvaQg5a56D3rJGU2K+8T7QobzErQ09ghBvyed4FVBtTeqsz8n5KTz2ba\n" +
            "yp+TlvTFaszKxeBc+z3nHnz90qCzSxb/yjPljqhsg3JmbQzGQpYXV3SgzipJHZbd\n" +
            "clzoVZiPCjgrqh+Q30n3p1syRH9a7pRlwWDbfCWggxcJwWHUPc6nnelykI5QaX+O\n" +
            "zVubeDIUw7KfpAWgVK4i6vNtEqBCmj4jhHEc6vn8sNADhFpmOc5xeybqZYcdU8C2\n" +
            "QudTYHvdVpwOU7Z2TRsqqjU3w+bfWRZBP/VNEZEyCfbgTT1wCpSEbCnR1YjoWJst\n" +
            "F6Jvx1UoodRMJqtTClRVA9gvR1XVZ9vf6+v6LotYesZ4rUlbemwnrA==\n" +
            "-----END CERTIFICATE-----\n";

    /* A-Trust-Root-07 */
    public static final String ROOT07 = "-----BEGIN CERTIFICATE-----\n" +
            "MIIFzDCCA7SgAwIBAgIEU/TqiTANBgkqhkiG9w0BAQsFADCBizELMAkGA1UEBhMC\n" +
            "QVQxSDBGBgNVBAoMP0EtVHJ1c3QgR2VzLiBmLiBTaWNoZXJoZWl0c3N5c3RlbWUg\n" +
            "aW0gZWxla3RyLiBEYXRlbnZlcmtlaHIgR21iSDEYMBYGA1UECwwPQS1UcnVzdC1S\n" +
            "b290LTA3MRgwFgYDVQQDDA9BLVRydXN0LVJvb3QtMDcwHhcNMTgwNTE3MTEyMzIy\n" +
            "WhcNMzYxMTE5MTAyMzIyWjCBizELMAkGA1UEBhMCQVQxSDBGBgNVBAoMP0EtVHJ1\n" +
            "c3QgR2VzLiBmLiBTaWNoZXJoZWl0c3N5c3RlbWUgaW0gZWxla3RyLiBEYXRlbnZl\n" +
            "cmtlaHIgR21iSDEYMBYGA1UECwwPQS1UcnVzdC1Sb290LTA3MRgwFgYDVQQDDA9B\n" +
            "LVRydXN0LVJvb3QtMDcwggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAwggIKAoICAQCj\n" +
            "B75eAfol2AWPNH+REygfWrnDIkDvLEBKo1BGXWG42Tgou5ZePw3xqZR0pm+NkEpq\n" +
            "gP0N2asqAr1wCOhJoeqb9+YTm94fKQDxqLUeGnhOosDXBaa3x2FTtaCFkbVaVD73\n" +
            "z337Uo4ScDjMm0UM34mVp3f45WcDW5HCAdRbCnt/fVgurAvDuXc7EZbum/zpJ3hL\n" +
            "0yvWJL4CfKiJI3XXHiUfX2KSoSL0fskDSQiRxZnNlTLSXn+fKUgoyZFXQnP6esGx\n" +
            "3QLcAqdUAmLzhJMAWMdiV8zaGWj7KFC7BG1nS4SB4zDcfC9/0S56LsVio4gK01qH\n" +
            "eOj2p1ErLXKDpA2M5MnmPaV8zsHDM4ZoNVJZUhiT/2LJalNxt7NRfoCpud9q+10d\n" +
            "QMZXs1SBukZNgV2811crrJmnkuIqnOZa8nA2M2taIccPt8TyVwA16nQklCufBuvO\n" +
            "rePW5el0WVCxie985VyK1VG15GFPbNMkyeTCu4corrnmm+NKaE6jllllRl0AeXBg\n" +
            "XWhOo5ydkBmoblMGmKZ5VKcSYnahDj3Wa7dNLqq+352pVh8dR2OsvgCyxExP1l23\n" +
            "suuJiPZyZV7h9PHtDGalKFFnfaykS6paRZxAJ0jG8DkcO4VTu/GwgvAGTwhWTKzx\n" +
            "SWIu0RkCmESItpo1M/L3jc684zpXCZ8OffDYIRO1YQIDAQABozYwNDARBgNVHQ4E\n" +
            "CgQIRMARrVMnh/QwDgYDVR0PAQH/BAQDAgEGMA8GA1UdEwEB/wQFMAMBAf8wDQYJ\n" +
            "KoZIhvcNAQELBQADggIBAJ9HSOryu7RWucc9MEDU06OVlhj0Eb+EuGQWggqm+oSV\n" +
            "+7yc+6R8OK1NVIEWNGDX71CZ/4jSL8+kEMiHAmAZeR912uCDcXPsyYCSIYxA1enn\n" +
            "lgJUCJq6Qm+/pXJk+er/FtaB75bOZPKP3lwVj58YY4ZepcVZp+3GCGBk/JiVegH3\n" +
            "DT2FyjLrbSG1UNyWilpBc9VJbqClOFi1fsgZ9P0Fy/5/yNRKEY0HP0drSA/bBsT/\n" +
            "YyR88Ncke5Ll6JN9nPldMI7rksMwmmBh4B61xJUh9VPW05gd33mja4Btl6cy/cJK\n" +
            "aftMnqs/NK12+7CaPYY978Cm7BcmmYSLKLTRwfOiLAGheL4atHfVmM3jcvVkIrpc\n" +
            "iVZEjT896yaCdLv6nvEVMhZsE5egnKi9yA91pkMtcG7QbC3D3VdnWWqq/Z/z0gWb\n" +
            "Ddqv6ecjMZHmqlm86HHO6DaZ1Nv3naJtmpLwfYZiOUqYN1nETZWv1nt10HePgamr\n" +
            "tWwcOrBQDQPTI42GEy6G0YG73HU8x7ROl3Xsp7BEMxUhrrcTnTamTCmmmahepRQc\n" +
            "QxIF9tbC1ypP510iF/U+N8+WIgYhMnsFU65ngQ/4TOU/yHbSbzuQx5DomsX4GN5U\n" +
            "dtlFW5xfmmm1ngDkm4t7c066WcvkwvNh3U4kOUWG0pxbG4yE6iYiL+IWy/LW12GI\n" +
            "-----END CERTIFICATE-----\n";

    /* root05 */
    public static final String ROOT05 = "-----BEGIN CERTIFICATE-----\n" +
            "MIIFyTCCA7GgAwIBAgIDD820MA0GCSqGSIb3DQEBCwUAMIGLMQswCQYDVQQGEwJB\n" +
            "VDFIMEYGA1UECgw/QS1UcnVzdCBHZXMuIGYuIFNpY2hlcmhlaXRzc3lzdGVtZSBp\n" +
            "bSBlbGVrdHIuIERhdGVudmVya2VociBHbWJIMRgwFgYDVQQLDA9BLVRydXN0LVJv\n" +
            "b3QtMDUxGDAWBgNVBAMMD0EtVHJ1c3QtUm9vdC0wNTAeFw0xMzA5MjMxMzI0MTFa\n" +
            "Fw0yMzA5MjAxMTI0MTFaMIGLMQswCQYDVQQGEwJBVDFIMEYGA1UECgw/QS1UcnVz\n" +
            "dCBHZXMuIGYuIFNpY2hlcmhlaXRzc3lzdGVtZSBpbSBlbGVrdHIuIERhdGVudmVy\n" +
            "a2VociBHbWJIMRgwFgYDVQQLDA9BLVRydXN0LVJvb3QtMDUxGDAWBgNVBAMMD0Et\n" +
            "VHJ1c3QtUm9vdC0wNTCCAiAwDQYJKoZIhvcNAQEBBQADggINADCCAggCggIBAOT7\n" +
            "jFImpWeBhGjdgsnNqHIBWSI/JOkSpJKXxVDO8kU/a0QFGLp7ca/mjbtt9uTz5dy8\n" +
            "5HgTI7IKRJ23vTdA1iVEUInOaNLDYqdEoSNFr18GcXZG4Wn/4iHgP88yleqIJqcg\n" +
            "rMJxXTDJDOxELc7FZXzXB3419g0YFk17q/OqD33e6IyULpPQt25IOMQCIhrfIKWC\n" +
            "Y79T1UQVBjukO3rctu6Qi0ACtJ/A9nEzWaYi07BoIz/9hMiWsPlwSy80hv0lVZnR\n" +
            "zXcnOMRtXBnq634ThgGgEEAmRx++FL5fpbg/YKFu4SGOEyV4Lqd6zVivflusP84P\n" +
            "s/JXfNV7bcnT/K2VrRu/h5hPJ+YLqWg75Cws9RRH16ldgvbim7cg4eUaayx4CI1s\n" +
            "dYzqN5aJnVnpdDIvGDAYOgQlSwbtxmdnJoBqX4F3MB6e0XSPX4zAVGrspBhhmXod\n" +
            "+Z356Pnx73K+zi8ZknzjKK/RuLhv0GC+eFikLjc6sieJEVGiXom8HcxXZUtJTBMQ\n" +
            "Aq5Xvkwh8SKqHqCS1FQsuJt8M2gnECodS/8GCgKTgIcZr7+ogxIQjn0QpSuQ6A7g\n" +
            "FIZF9tflVnOWH4+ePCqjGl4skGaFbwF2vbPwKcgniqmpI7DV8vDK1b22MnDMLxxZ\n" +
            "v+rDBqRg36uJbkcU74WQa2gjlk4G07EnowPDudm9AgEDozYwNDAPBgNVHRMBAf8E\n" +
            "BTADAQH/MBEGA1UdDgQKBAhA+blnvgPSCDAOBgNVHQ8BAf8EBAMCAQYwDQYJKoZI\n" +
            "hvcNAQELBQADggIBAOIqZcZrWivIqDTLlxEdJh+jss64PCshn5j0Fx8NtnuuyxBt\n" +
            "g/JjwYiu6cBSQq43nwuZV1LoRX6YlOkpR5/xB8FCCPNzPKprNbNsFSuRMRvkfpLn\n" +
            "w8WmITjfG77Rn5YNULb1e5SjLaqvt43SOy18ghDUakrJYaOmj6eyoNlUw5d/0YnM\n" +
            "Y/jZ3zhYlboBUMwK84tJPH8/PajzaMzHmNPZNTD3DoJe+BBhrrxO8Cs0eqKa9tuN\n" +
            "r+sDTCfD3q5s3VUUrz8d64+atnhJ7rz5HndgAiTc3t7ppfuRphx6skng978dB66G\n" +
            "y7vZANfLARjv6MOPDAcwcFjB8mPqjP22rePoBzw9WwWHdMs15e8Jt7ughGm8QXFj\n" +
            "2zKcQeFfftp2bZOjroX65YzJUqwny2CzNixJqQTeuCcrCTHEkpPpjNGkS/2+VlGw\n" +
            "2LfOnUXDG0gv0bMw935cqVsxP+UFm+F2qdf1KYZzVxy9L9vXGRb0JTTxgxa0MlgL\n" +
            "sVlO44vQoyuLG0DC9+NSqE5K7nXp7WOZGwb7MI38HleZ7M4UKOOgjS3r7wceDAKO\n" +
            "jEjMiNqmrXmUtKzpDDC2/wY7FHGVhfuwesuLSFly21AA8reNeSvNBJWSdUkCllSi\n" +
            "HVSFu2CvfX2qs735cDxZesGB/KxQABgS5LXcXdilWF4dXydpjszb76pXGquE\n" +
            "-----END CERTIFICATE-----";

    /**
     * Each body literal here holds 64 base64 characters, the usual PEM line width, followed by a
     * newline. The closing marker has no newline after it, so the value ends right after its final
     * dashes. If this value is joined directly to another PEM block, a line break has to be added
     * between them, or the closing and opening markers will run together on one line.
     */
    public static final String DIGICERT_GLOBAL_ROOT_G2="-----BEGIN CERTIFICATE-----\n" +
            "MIIDjjCCAnagAwIBAgIQAzrx5qcRqaC7KGSxHQn65TANBgkqhkiG9w0BAQsFADBh\n" +
            "MQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3\n" +
            "d3cuZGlnaWNlcnQuY29tMSAwHgYDVQQDExdEaWdpQ2VydCBHbG9iYWwgUm9vdCBH\n" +
            "MjAeFw0xMzA4MDExMjAwMDBaFw0zODAxMTUxMjAwMDBaMGExCzAJBgNVBAYTAlVT\n" +
            "MRUwEwYDVQQKEwxEaWdpQ2VydCBJbmMxGTAXBgNVBAsTEHd3dy5kaWdpY2VydC5j\n" +
            "b20xIDAeBgNVBAMTF0RpZ2lDZXJ0IEdsb2JhbCBSb290IEcyMIIBIjANBgkqhkiG\n" +
            "9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuzfNNNx7a8myaJCtSnX/RrohCgiN9RlUyfuI\n" +
            "2/Ou8jqJkTx65qsGGmvPrC3oXgkkRLpimn7Wo6h+4FR1IAWsULecYxpsMNzaHxmx\n" +
            "1x7e/dfgy5SDN67sH0NO3Xss0r0upS/kqbitOtSZpLYl6ZtrAGCSYP9PIUkY92eQ\n" +
            "q2EGnI/yuum06ZIya7XzV+hdG82MHauVBJVJ8zUtluNJbd134/tJS7SsVQepj5Wz\n" +
            "tCO7TG1F8PapspUwtP1MVYwnSlcUfIKdzXOS0xZKBgyMUNGPHgm+F6HmIcr9g+UQ\n" +
            "vIOlCsRnKPZzFBQ9RnbDhxSJITRNrw9FDKZJobq7nMWxM4MphQIDAQABo0IwQDAP\n" +
            "BgNVHRMBAf8EBTADAQH/MA4GA1UdDwEB/wQEAwIBhjAdBgNVHQ4EFgQUTiJUIBiV\n" +
            "5uNu5g/6+rkS7QYXjzkwDQYJKoZIhvcNAQELBQADggEBAGBnKJRvDkhj6zHd6mcY\n" +
            "1Yl9PMWLSn/pvtsrF9+wX3N3KjITOYFnQoQj8kVnNeyIv/iPsGEMNKSuIEyExtv4\n" +
            "NeF22d+mQrvHRAiGfzZ0JFrabA0UWTW98kndth/Jsw1HKj2ZL7tcu7XUIOGZX1NG\n" +
            "Fdtom/DzMNU+MeKNhJ7jitralj41E6Vf8PlwUHBHQRFXGU7Aj64GxJUTFy8bJZ91\n" +
            "8rGOmaFvE7FBcf6IKshPECBV1/MUReXgRPTqh5Uykw7+U0b6LJ3/iyK5S9kJRaTe\n" +
            "pLiaWN0bfVKfjllDiIGknibVb63dDcY3fe0Dkhvld1927jyNxF1WW6LZZm6zNTfl\n" +
            "MrY=\n" +
            "-----END CERTIFICATE-----";

    /**
     * Uses the same layout as the first group of constants in this class. The opening marker, each
     * body line and the closing marker all end with a newline, so the value ends on a line break.
     * It can therefore be concatenated with other PEM blocks that use the same layout without
     * adding a separator.
     */
    public static final String DIGICERT_GLOBAL_G2_TLS_RSA_SHA256_2020_CA1 = "-----BEGIN CERTIFICATE-----\n" +
            "MIIEyDCCA7CgAwIBAgIQDPW9BitWAvR6uFAsI8zwZjANBgkqhkiG9w0BAQsFADBh\n" +
            "MQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3\n" +
            "d3cuZGlnaWNlcnQuY29tMSAwHgYDVQQDExdEaWdpQ2VydCBHbG9iYWwgUm9vdCBH\n" +
            "MjAeFw0yMTAzMzAwMDAwMDBaFw0zMTAzMjkyMzU5NTlaMFkxCzAJBgNVBAYTAlVT\n" +
            "MRUwEwYDVQQKEwxEaWdpQ2VydCBJbmMxMzAxBgNVBAMTKkRpZ2lDZXJ0IEdsb2Jh\n" +
            "bCBHMiBUTFMgUlNBIFNIQTI1NiAyMDIwIENBMTCCASIwDQYJKoZIhvcNAQEBBQAD\n" +
            "ggEPADCCAQoCggEBAMz3EGJPprtjb+2QUlbFbSd7ehJWivH0+dbn4Y+9lavyYEEV\n" +
            "cNsSAPonCrVXOFt9slGTcZUOakGUWzUb+nv6u8W+JDD+Vu/E832X4xT1FE3LpxDy\n" +
            "FuqrIvAxIhFhaZAmunjZlx/jfWardUSVc8is/+9dCopZQ+GssjoP80j812s3wWPc\n" +
            "3kbW20X+fSP9kOhRBx5Ro1/tSUZUfyyIxfQTnJcVPAPooTncaQwywa8WV0yUR0J8\n" +
            "osicfebUTVSvQpmowQTCd5zWSOTOEeAqgJnwQ3DPP3Zr0UxJqyRewg2C/Uaoq2yT\n" +
            "zGJSQnWS+Jr6Xl6ysGHlHx+5fwmY6D36g39HaaECAwEAAaOCAYIwggF+MBIGA1Ud\n" +
            "EwEB/wQIMAYBAf8CAQAwHQYDVR0OBBYEFHSFgMBmx9833s+9KTeqAx2+7c0XMB8G\n" +
            "A1UdIwQYMBaAFE4iVCAYlebjbuYP+vq5Eu0GF485MA4GA1UdDwEB/wQEAwIBhjAd\n" +
            "BgNVHSUEFjAUBggrBgEFBQcDAQYIKwYBBQUHAwIwdgYIKwYBBQUHAQEEajBoMCQG\n" +
            "CCsGAQUFBzABhhhodHRwOi8vb2NzcC5kaWdpY2VydC5jb20wQAYIKwYBBQUHMAKG\n" +
            "NGh0dHA6Ly9jYWNlcnRzLmRpZ2ljZXJ0LmNvbS9EaWdpQ2VydEdsb2JhbFJvb3RH\n" +
            "Mi5jcnQwQgYDVR0fBDswOTA3oDWgM4YxaHR0cDovL2NybDMuZGlnaWNlcnQuY29t\n" +
            "L0RpZ2lDZXJ0R2xvYmFsUm9vdEcyLmNybDA9BgNVHSAENjA0MAsGCWCGSAGG/WwC\n" +
            "ATAHBgVngQwBATAIBgZngQwBAgEwCAYGZ4EMAQICMAgGBmeBDAECAzANBgkqhkiG\n" +
            "9w0BAQsFAAOCAQEAkPFwyyiXaZd8dP3A+iZ7U6utzWX9upwGnIrXWkOH7U1MVl+t\n" +
            "wcW1BSAuWdH/SvWgKtiwla3JLko716f2b4gp/DA/JIS7w7d7kwcsr4drdjPtAFVS\n" +
            "slme5LnQ89/nD/7d+MS5EHKBCQRfz5eeLjJ1js+aWNJXMX43AYGyZm0pGrFmCW3R\n" +
            "bpD0ufovARTFXFZkAdl9h6g4U5+LXUZtXMYnhIHUfoyMo5tS58aI7Dd8KvvwVVo4\n" +
            "chDYABPPTHPbqjc1qCmBaZx2vN4Ye5DUys/vZwP9BFohFrH/6j/f3IL16/RZkiMN\n" +
            "JCqVJUzKoZHm1Lesh3Sz8W2jmdv51b2EQJ8HmA==\n" +
            "-----END CERTIFICATE-----\n";

    /**
     * None of the literals here contains a newline. The opening marker, every 64-character body
     * literal and the closing marker therefore form one continuous line. The last body literal
     * runs straight into the closing dashes, and that literal is shorter than 64 characters. Code
     * that reads this value receives a single unbroken line, not the multi-line layout that the
     * other constants use.
     */
    public static final String DIGI_CERT_SHA2_SECURE_SERVER_CA="-----BEGIN CERTIFICATE-----" +
            "MIIElDCCA3ygAwIBAgIQAf2j627KdciIQ4tyS8+8kTANBgkqhkiG9w0BAQsFADBh" +
            "MQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3" +
            "d3cuZGlnaWNlcnQuY29tMSAwHgYDVQQDExdEaWdpQ2VydCBHbG9iYWwgUm9vdCBD" +
            "QTAeFw0xMzAzMDgxMjAwMDBaFw0yMzAzMDgxMjAwMDBaME0xCzAJBgNVBAYTAlVT" +
            "MRUwEwYDVQQKEwxEaWdpQ2VydCBJbmMxJzAlBgNVBAMTHkRpZ2lDZXJ0IFNIQTIg" +
            "U2VjdXJlIFNlcnZlciBDQTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEB" +
            "ANyuWJBNwcQwFZA1W248ghX1LFy949v/cUP6ZCWA1O4Yok3wZtAKc24RmDYXZK83" +
            "nf36QYSvx6+M/hpzTc8zl5CilodTgyu5pnVILR1WN3vaMTIa16yrBvSqXUu3R0bd" +
            "KpPDkC55gIDvEwRqFDu1m5K+wgdlTvza/P96rtxcflUxDOg5B6TXvi/TC2rSsd9f" +
            "/ld0Uzs1gN2ujkSYs58O09rg1/RrKatEp0tYhG2SS4HD2nOLEpdIkARFdRrdNzGX" +
            "kujNVA075ME/OV4uuPNcfhCOhkEAjUVmR7ChZc6gqikJTvOX6+guqw9ypzAO+sf0" +
            "/RR3w6RbKFfCs/mC/bdFWJsCAwEAAaOCAVowggFWMBIGA1UdEwEB/wQIMAYBAf8C" +
            "AQAwDgYDVR0PAQH/BAQDAgGGMDQGCCsGAQUFBwEBBCgwJjAkBggrBgEFBQcwAYYY" +
            "aHR0cDovL29jc3AuZGlnaWNlcnQuY29tMHsGA1UdHwR0MHIwN6A1oDOGMWh0dHA6" +
            "Ly9jcmwzLmRpZ2ljZXJ0LmNvbS9EaWdpQ2VydEdsb2JhbFJvb3RDQS5jcmwwN6A1" +
            "oDOGMWh0dHA6Ly9jcmw0LmRpZ2ljZXJ0LmNvbS9EaWdpQ2VydEdsb2JhbFJvb3RD" +
            "QS5jcmwwPQYDVR0gBDYwNDAyBgRVHSAAMCowKAYIKwYBBQUHAgEWHGh0dHBzOi8v" +
            "d3d3LmRpZ2ljZXJ0LmNvbS9DUFMwHQYDVR0OBBYEFA+AYRyCMWHVLyjnjUY4tCzh" +
            "xtniMB8GA1UdIwQYMBaAFAPeUDVW0Uy7ZvCj4hsbw5eyPdFVMA0GCSqGSIb3DQEB" +
            "CwUAA4IBAQAjPt9L0jFCpbZ+QlwaRMxp0Wi0XUvgBCFsS+JtzLHgl4+mUwnNqipl" +
            "5TlPHoOlblyYoiQm5vuh7ZPHLgLGTUq/sELfeNqzqPlt/yGFUzZgTHbO7Djc1lGA" +
            "8MXW5dRNJ2Srm8c+cftIl7gzbckTB+6WohsYFfZcTEDts8Ls/3HB40f/1LkAtDdC" +
            "2iDJ6m6K7hQGrn2iWZiIqBtvLfTyyRRfJs8sjX7tN8Cp1Tm5gr8ZDOo0rwAhaPit" +
            "c+LJMto4JQtV05od8GiG7S5BNO98pVAdvzr508EIDObtHopYJeS4d60tbvVS3bR0" +
            "j6tJLp07kzQoH3jOlOrHvdPJbRzeXDLz-----END CERTIFICATE-----";

    /**
     * Uses the same single-line layout as the constant above: no newline after the opening marker
     * or between body literals. Here the closing marker is kept as its own literal rather than
     * being appended to the last body literal. The concatenated value still has no line breaks, so
     * the final body characters are followed directly by the closing dashes.
     */
    public static final String DIGI_CERT_TLS_RSA_SHA256_2020_CA1 = "-----BEGIN CERTIFICATE-----" +
            "MIIEvjCCA6agAwIBAgIQBtjZBNVYQ0b2ii+nVCJ+xDANBgkqhkiG9w0BAQsFADBh" +
            "MQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3" +
            "d3cuZGlnaWNlcnQuY29tMSAwHgYDVQQDExdEaWdpQ2VydCBHbG9iYWwgUm9vdCBD" +
            "QTAeFw0yMTA0MTQwMDAwMDBaFw0zMTA0MTMyMzU5NTlaME8xCzAJBgNVBAYTAlVT" +
            "MRUwEwYDVQQKEwxEaWdpQ2VydCBJbmMxKTAnBgNVBAMTIERpZ2lDZXJ0IFRMUyBS" +
            "U0EgU0hBMjU2IDIwMjAgQ0ExMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKC" +
            "AQEAwUuzZUdwvN1PWNvsnO3DZuUfMRNUrUpmRh8sCuxkB+Uu3Ny5CiDt3+PE0J6a" +
            "qXodgojlEVbbHp9YwlHnLDQNLtKS4VbL8Xlfs7uHyiUDe5pSQWYQYE9XE0nw6Ddn" +
            "g9/n00tnTCJRpt8OmRDtV1F0JuJ9x8piLhMbfyOIJVNvwTRYAIuE//i+p1hJInuW" +
            "raKImxW8oHzf6VGo1bDtN+I2tIJLYrVJmuzHZ9bjPvXj1hJeRPG/cUJ9WIQDgLGB" +
            "Afr5yjK7tI4nhyfFK3TUqNaX3sNk+crOU6JWvHgXjkkDKa77SU+kFbnO8lwZV21r" +
            "eacroicgE7XQPUDTITAHk+qZ9QIDAQABo4IBgjCCAX4wEgYDVR0TAQH/BAgwBgEB" +
            "/wIBADAdBgNVHQ4EFgQUt2ui6qiqhIx56rTaD5iyxZV2ufQwHwYDVR0jBBgwFoAU" +
            "A95QNVbRTLtm8KPiGxvDl7I90VUwDgYDVR0PAQH/BAQDAgGGMB0GA1UdJQQWMBQG" +
            "CCsGAQUFBwMBBggrBgEFBQcDAjB2BggrBgEFBQcBAQRqMGgwJAYIKwYBBQUHMAGG" +
            "GGh0dHA6Ly9vY3NwLmRpZ2ljZXJ0LmNvbTBABggrBgEFBQcwAoY0aHR0cDovL2Nh" +
            "Y2VydHMuZGlnaWNlcnQuY29tL0RpZ2lDZXJ0R2xvYmFsUm9vdENBLmNydDBCBgNV" +
            "HR8EOzA5MDegNaAzhjFodHRwOi8vY3JsMy5kaWdpY2VydC5jb20vRGlnaUNlcnRH" +
            "bG9iYWxSb290Q0EuY3JsMD0GA1UdIAQ2MDQwCwYJYIZIAYb9bAIBMAcGBWeBDAEB" +
            "MAgGBmeBDAECATAIBgZngQwBAgIwCAYGZ4EMAQIDMA0GCSqGSIb3DQEBCwUAA4IB" +
            "AQCAMs5eC91uWg0Kr+HWhMvAjvqFcO3aXbMM9yt1QP6FCvrzMXi3cEsaiVi6gL3z" +
            "ax3pfs8LulicWdSQ0/1s/dCYbbdxglvPbQtaCdB73sRD2Cqk3p5BJl+7j5nL3a7h" +
            "qG+fh/50tx8bIKuxT8b1Z11dmzzp/2n3YWzW2fP9NsarA4h20ksudYbj/NhVfSbC" +
            "EXffPgK2fPOre3qGNm+499iTcc+G33Mw+nur7SpZyEKEOxEXGlLzyQ4UfaJbcme6" +
            "ce1XR2bFuAJKZTRei9AqPCCcUZlM51Ke92sRKw2Sfh3oius2FkOH6ipjv3U/697E" +
            "A7sKPPcw7+uvTPyLNhBzPvOk" +
            "-----END CERTIFICATE-----";

    /**
     * Being private, this constructor stops other classes from creating instances. The class is
     * also final, so all access goes through the static fields. Because an explicit constructor is
     * declared, Java does not add a default one.
     */
    private Certificate() {}
}
